/*
 * Treats a throwable as a network failure only for unknown-host, socket-timeout or SSL exceptions.
 */
package com.welvetix.pos.utils

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun Throwable.isNetworkException(): Boolean =
    this is UnknownHostException || this is SocketTimeoutException || this is SSLException
