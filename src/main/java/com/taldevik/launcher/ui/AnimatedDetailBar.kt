/*
 * Calls the stored bar composable with key k whenever it is invoked from an AnimatedContent scope.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

private class AnimatedDetailBar(
    private val bar: @Composable (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        k: String,
    ) {
        bar(k)
    }
}
