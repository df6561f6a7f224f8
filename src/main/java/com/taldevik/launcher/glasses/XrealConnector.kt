/*
 * Opens a connection and returns its channels, or throws IOException.
 */
package com.taldevik.launcher.glasses

import java.io.Closeable
import java.io.IOException

interface XrealConnector : Closeable {
    @Throws(IOException::class)
    fun connect(): XrealChannels
}
