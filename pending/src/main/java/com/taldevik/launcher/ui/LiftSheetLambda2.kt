/*
 * Holds every argument of a liftSheetContent call so that the same call can be run again as a
 * two-argument function taking a Composer and an Int. Invoking it passes the stored values in
 * declaration order and then the two invocation arguments.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class LiftSheetLambda2(
    val title: String,
    val items: List<RowItem>,
    val onDismiss: () -> Unit,
    val onOpen: () -> Unit,
    val header: @Composable (() -> Unit),
    val hero: ((BoxScope.(AppEntry, (() -> Unit)) -> Unit)),
    val lipContent: @Composable (() -> Unit),
    val footer: @Composable (() -> Unit),
    val frontContent: @Composable (BoxScope.() -> Unit),
    val backContent: ((BoxScope.(Color, (() -> Unit)) -> Unit)),
    val modifier: Modifier,
    val enabled: Boolean,
    val onSwipe: ((Float) -> Unit),
    val travel: Float,
    val threshold: Float,
    val onState: ((DropSheetState) -> Unit),
    val state: DropSheetState?,
    val content: ((Int, Float, RowState, Modifier) -> Unit),
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Only the Composer and the Int come from the caller, and the stored fields are forwarded
     * unchanged, so each invocation repeats the same inputs.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        liftSheetContent(
            title, items, onDismiss, onOpen, header, hero, lipContent, footer, frontContent, backContent,
            modifier, enabled, onSwipe, travel, threshold, onState, state, content, changed,
            changed1, changed2, p1, p2
        )
    }
}
