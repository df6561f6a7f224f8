package com.taldevik.launcher.frontend

import android.content.Context

/**
 * Game file sync: keeps the application context from app start so the library's
 * "sync" and "stop sync" actions on a game's files can reach it later.
 */
object GameFileSync {
    @Volatile
    private var app: Context? = null

    /** Called once from App.onCreate in the main process. */
    fun start(context: Context) {
        app = context.applicationContext
    }
}
