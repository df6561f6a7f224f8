/*
 * Renders PerformanceHost with true and forwards the caller's memory composable.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
internal fun FrontEndActivity.EmbeddedPerformancePage(memory: @Composable () -> Unit) {
    PerformanceHost(true, memory)
}
