/*
 * Draws a library source mark in the supplied color, which may be null.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class LibrarySourceDot(
    private val dot: Color?,
) {
    @Composable
    operator fun invoke() {
        LibrarySourceMark(
            color = dot,
        )
    }
}
