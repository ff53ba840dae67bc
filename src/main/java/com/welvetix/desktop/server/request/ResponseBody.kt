/*
 * Empty marker interface implemented by response classes such as QrCodeResponse.
 */
package com.welvetix.desktop.server.request

interface ResponseBody {}
