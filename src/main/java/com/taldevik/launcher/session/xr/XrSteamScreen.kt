package com.taldevik.launcher.session.xr

/** Whether XR should keep showing the flat Steam window: true when at least one app is known (the
 * focused app plus the focusable ones) and every one of them is a Steam app. No known app at all
 * counts as false. */
object XrSteamScreen {
    private val STEAM_APPS = setOf(769L, 250820L)

    /**
     * The focused app may also be among the focusable ones. This does not change the result,
     * because all() checks each id.
     */
    fun shown(focusedApp: Long?, focusableApps: List<Long>?): Boolean =
        listOfNotNull(focusedApp).plus(focusableApps.orEmpty())
            .filter { it > 0 }    // Non-positive ids are not counted as apps.
            .let { it.isNotEmpty() && it.all { a -> a in STEAM_APPS } }
}
