/*
 * Signals a non-2xx Syncthing reply, keeping its status code and body.
 */
package com.taldevik.launcher.sync

/**
 * The message reads "HTTP <code>: <body>".
 */
class SyncthingApiException(val code: Int, message: String) : Exception("HTTP $code: $message")
