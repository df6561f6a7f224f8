/*
 * Groups an open connection's control request and response streams with a separate report stream,
 * so all three close together.
 */
package com.taldevik.launcher.glasses

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

interface XrealChannels : Closeable {
    val controlInput: InputStream
    val controlOutput: OutputStream
    val reports: InputStream
}
