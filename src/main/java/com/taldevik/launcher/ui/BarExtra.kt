package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An extra top-bar action on a shell screen. */
class BarExtra(
    val description: String,
    val icon: Int? = null,
    val vector: ImageVector? = null,
    val active: Boolean = false,
    val tag: String? = null,
    val onClick: () -> Unit,
)
