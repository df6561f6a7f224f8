/*
 * Holds every argument of one bottom-bar item so the item can be drawn later by calling the object
 * itself; invoking it passes each stored value unchanged to BottomBarItem.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Extracts a bottom-bar item's builder content for [BottomBarItem]. */
internal class BottomBarItemContent(
    private val label: String,
    private val modifier: Modifier,
    private val badge: Int?,
    private val icon: ImageVector,
    private val contentDescription: String,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val tag: String,
    private val interactionSource: MutableInteractionSource,
    private val onClick: () -> Unit,
    private val onLongClick: () -> Unit,
) {
    /**
     * Must run inside a composition, since it emits BottomBarItem; each call reuses the same
     * stored interactionSource and click callbacks.
     */
    @Composable
    operator fun invoke() {
        BottomBarItem(
            label = label,
            modifier = modifier,
            badge = badge,
            icon = icon,
            contentDescription = contentDescription,
            selected = selected,
            enabled = enabled,
            tag = tag,
            interactionSource = interactionSource,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }
}
