package com.taldevik.launcher

import androidx.compose.runtime.Composable

/**
 * Calls PerformanceHost with no arguments, unlike EmbeddedPerformancePage which passes true.
 */
@Composable
internal fun FrontEndActivity.PerformanceSubPage() {
    PerformanceHost()
}
