/*
 * Captures the arguments of a single components page item so that invoking it with a Composer and
 * Int forwards them, in declared order, to recomposeComponentsPageItem.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class ComponentsPageItemRecompose(
    val label: String,
    val subtitle: String,
    val enabled: Boolean,
    val visible: Boolean,
    val modifier: Modifier,
    val title: String,
    val description: String,
    val selectedId: Int?,
    val checked: Boolean,
    val onClick: () -> Unit,
    val onLongClick: () -> Unit,
    val width: Int,
    val height: Int,
    val padding: Int
) : (Composer, Int) -> Unit {
    /**
     * Both click callbacks pass through exactly as captured.
     */
    override fun invoke(p1: Composer, p2: Int) {
        recomposeComponentsPageItem(
            label, subtitle, enabled, visible, modifier, title, description, selectedId, checked, onClick,
            onLongClick, width, height, padding, p1, p2
        )
    }
}
