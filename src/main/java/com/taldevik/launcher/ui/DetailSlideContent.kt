package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/**
 * Animated content for key `k`, delegating to [body].
 */
internal class DetailSlideContent(
    private val body: @Composable (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, k: String) {
        body(k)
    }
}
