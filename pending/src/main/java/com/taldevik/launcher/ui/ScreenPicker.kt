package com.taldevik.launcher.ui

import com.taldevik.launcher.input.SecondScreenMode

/**
 * Has no menu action and reports the menu hidden unless the caller supplies them.
 */
class ScreenPicker(
    val modes: List<SecondScreenMode>,
    val current: SecondScreenMode,
    val onPick: (SecondScreenMode) -> Unit,
    val onMenu: (() -> Unit)? = null,
    val menuShown: Boolean = false,
)
