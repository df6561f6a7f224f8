/*
 * Keeps the values one package row needs, so that when its bounds arrive as a Rect,
 * packageRowRectChanged gets them along with those bounds.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.taldevik.launcher.frontend.Library

// Forwards the captured row arguments and the reported bounds to packageRowRectChanged.
class DesktopPageLambda23(
    val canStartCarousel: Boolean,
    val row: PackageRow?,
    val actions: FrontEndActions?,
    val onPick: Function3<*, *, *, *>?,
    val emulator: Library.Emulator?,
    val firstState: MutableState<*>?,
    val secondState: MutableState<*>?,
) : (Rect) -> Unit {

    /**
     * The Rect goes last, after the seven captured values.
     */
    override fun invoke(bounds: Rect): Unit =
        packageRowRectChanged(canStartCarousel, row, actions, onPick, emulator, firstState, secondState, bounds)
}
