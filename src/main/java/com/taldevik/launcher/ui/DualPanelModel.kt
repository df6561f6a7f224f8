package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One rail entry as the panel screen shows it. */
class DualPanelEntry(val key: String, @StringRes val label: Int, val icon: ImageVector)

/**
 * What the panel screen shows for the front end: the rail's entries, the key picked, and how to
 * pick another on the main screen.
 */
class DualPanelModel(
    val entries: List<DualPanelEntry>,
    val selected: String,
    val onSelect: (String) -> Unit,
)
