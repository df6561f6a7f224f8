/*
 * Passes the process id to processSeconds and returns its result.
 */
package com.taldevik.launcher.ui

internal fun pidSeconds(pid: Int): Long = processSeconds(pid)
