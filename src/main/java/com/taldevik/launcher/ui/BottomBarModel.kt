package com.taldevik.launcher.ui

/**
 * State and callbacks for the bottom bar, passed as one object.
 */
class BottomBarModel(
    val title: String?,
    val onClose: (() -> Unit)?,
    val onMenu: (() -> Unit)?,
    val onSteam: (() -> Unit)?,
    val onQam: (() -> Unit)?,
    val extras: List<BarExtra> = emptyList(),
    val menuActive: Boolean = false,
    val tabs: BarTabs? = null,
    val picker: ScreenPicker? = null,
)
