/*
 * Holds one unknown-traffic record: a port, a packet count and a length.
 */
package com.taldevik.launcher.ui

internal data class UnknownTraffic(val port: Int, val packets: Long, val length: Int)
