/*
 * Wraps a composable content lambda together with an integer priority.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

internal class LineItem(val priority: Int, val content: @Composable () -> Unit)
