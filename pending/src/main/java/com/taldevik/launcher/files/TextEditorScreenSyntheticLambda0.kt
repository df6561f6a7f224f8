/*
 * Holds every argument textEditorScreenLambda0 needs and calls it when invoked with a Composer and
 * an Int, so the same call can be run again later with the same captured values.
 */
package com.taldevik.launcher.files

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/** Recomposition callback that forwards its captured arguments together with the composer. */
class TextEditorScreenSyntheticLambda0(
    val scrollState: ScrollState,
    val count: Int,
    val width: Float,
    val height: Float,
    val start: Int,
    val end: Int,
    val textStyle: TextStyle,
    val color: Long,
    val backgroundColor: Long,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The captured changed value goes before the composer, and the changedFlags given at call
        // time go last.
        return textEditorScreenLambda0(scrollState, count, width, height, start, end, textStyle, color, backgroundColor, modifier, changed, defaults, composer, changedFlags)
    }
}
