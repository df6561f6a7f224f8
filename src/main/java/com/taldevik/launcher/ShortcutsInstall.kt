package com.taldevik.launcher

internal object ShortcutsInstall {
    /**
     * Volatile so updates are visible across threads.
     */
    @Volatile var running = false

    /**
     * -1 until a session is assigned.
     */
    @Volatile var session = -1
}
