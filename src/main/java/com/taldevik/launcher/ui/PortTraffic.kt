/*
 * Volatile packet, length and readable fields, shared across threads.
 */
package com.taldevik.launcher.ui

internal class PortTraffic {
    @Volatile
    var packets = 0L
    @Volatile
    var length = 0
    @Volatile
    var readable = true
}
