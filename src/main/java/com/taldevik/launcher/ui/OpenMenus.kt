package com.taldevik.launcher.ui

/** Callbacks of the open menus; [leaveAll] calls each of them. */
object OpenMenus {
    val leave = arrayListOf<(Boolean) -> Unit>()

    /**
     * Iterates over a copy, so a callback may remove itself from leave during the loop.
     */
    fun leaveAll(withPage: Boolean) = leave.toList().forEach { it(withPage) }
}
