/*
 * Receives open, close and message events, each tagged with the client's address.
 */
package com.welvetix.desktop.server.network.websocket

interface WebSocketCallback {
    fun onOpen(clientAddress: String)
    fun onClose(clientAddress: String)
    fun onMessage(clientAddress: String, msg: ByteArray, size: ULong, type: Int)
}
