package com.taldevik.launcher

import androidx.compose.runtime.Composable

/**
 * Calls PerformanceHost with no arguments, unlike invoke4_4_1_5_53 which passes true.
 */
@Composable
internal fun FrontEndActivity.invoke4_4_1_page1() {
    PerformanceHost()
}
