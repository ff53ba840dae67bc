/*
 * Receives application messages as text tagged with a message type, inside a coroutine.
 */
package com.welvetix.pos.type

interface ApplicationMessageHandler {
    enum class MessageType {
        Display,
        Notification,
        Error,
        Unknown;
    }

    suspend fun handle(type: MessageType, text: String)
}
