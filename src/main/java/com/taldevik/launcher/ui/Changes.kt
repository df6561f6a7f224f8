/*
 * Holds three counts, files, added and removed, compared by value.
 */
package com.taldevik.launcher.ui

internal data class Changes(val files: Int, val added: Int, val removed: Int)
