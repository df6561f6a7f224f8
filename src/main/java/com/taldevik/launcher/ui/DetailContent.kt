package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

/** AnimatedContent body: renders the bar for the current key. */
internal class DetailContent(
    private val bar: @Composable (String) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        key: String,
    ) {
        bar(key)
    }

}
