/*
 * Holds sixteen constructor values and, acting as a function of a nullable Composer and a nullable
 * Int, forwards all of them unchanged to frontEndRailEntry on every invoke.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class FrontEndRailLambda(
    private val label: String,
    private val icon: ImageVector,
    private val contentDescription: String,
    private val selected: Boolean,
    private val expanded: Boolean,
    private val enabled: Boolean,
    private val width: Float,
    private val height: Float,
    private val hidden: Boolean,
    private val count: Int,
    private val onSelect: Function1<*, *>,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer?, Int?, Unit> {

    override fun invoke(composer: Composer?, int: Int?) {
        // The stored values go first, in constructor order, followed by the composer and int
        // received by this call; none of them is checked, so nulls pass straight through.
        return frontEndRailEntry(
            label, icon, contentDescription, selected,
            expanded, enabled, width, height,
            hidden, count, onSelect, onClick,
            onLongClick, changed, changed1, defaults,
            composer, int,
        )
    }
}
