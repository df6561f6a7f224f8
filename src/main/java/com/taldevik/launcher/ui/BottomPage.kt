package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One page of the session HUD's bottom pill.
 *
 * [id] is a stable key, [label] is a localized string resource id, [icon] is
 * the dot/tab icon and [content] is the composable shown on the page.
 */
class BottomPage(
    val id: String,
    @StringRes val label: Int,
    val icon: ImageVector,
    val content: @Composable () -> Unit,
)
