/*
 * Declares a private inline helper that always returns null.
 */
package com.taldevik.launcher.ui

@Suppress("NOTHING_TO_INLINE")
private inline fun bottomTelemetryPageNull(): Nothing? = null
