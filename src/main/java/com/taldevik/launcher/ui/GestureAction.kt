package com.taldevik.launcher.ui

/**
 * One runnable action in the gesture picker list: the id stored in the config, the menu title, and
 * the group whose header it sits under.
 */
internal data class GestureAction(
    val id: String,
    val title: String,
    val group: GestureActionGroup,
)
