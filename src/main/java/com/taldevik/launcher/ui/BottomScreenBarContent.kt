package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Extracts a bottom-bar's builder content for [BottomScreenBar]. */
internal class BottomScreenBarContent(
    private val model: () -> BottomBarModel,
) {
    @Composable
    operator fun invoke() {
        // model is called on every invocation, not captured at construction.
        BottomScreenBar(model = model())
    }
}
