/*
 * Three states a check can take: OK, WARN and BUSY.
 */
package com.taldevik.launcher.ui

internal enum class CheckState { OK, WARN, BUSY }
