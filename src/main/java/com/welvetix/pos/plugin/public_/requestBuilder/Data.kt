package com.welvetix.pos.plugin.public_.requestBuilder

// Wraps the shift id so that a null id can still be stored as a field value
internal data class Data(val id: Int?)
