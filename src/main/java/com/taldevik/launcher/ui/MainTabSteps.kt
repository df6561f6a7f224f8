package com.taldevik.launcher.ui

/**
 * Process-wide holder for the main tab's step [handler] and [otherKeys] count, visible
 * across threads.
 */
object MainTabSteps {
    /**
     * Stays null until assigned, so callers must check before invoking it.
     */
    @Volatile var handler: ((Int) -> Unit)? = null

    @Volatile var otherKeys: Int = 0
}
