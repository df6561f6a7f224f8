/*
 * Keeps two shared MenuStream instances, created on first use.
 */
package com.taldevik.launcher.ui

internal object QamCache {
    val qam = MenuStream()
    val main = MenuStream()
}
