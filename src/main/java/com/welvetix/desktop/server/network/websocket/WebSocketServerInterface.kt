/*
 * Contract for a server that runs, reports events and sends text.
 */
package com.welvetix.desktop.server.network.websocket

interface WebSocketServerInterface {
    var listener: WebSocketCallback?
    suspend fun run()
    val clientAddress: String
    suspend fun sendFrameTxt(msg: String?): Int
}
