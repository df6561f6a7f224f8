package com.taldevik.launcher.stores.gog

import android.content.Context
import com.taldevik.launcher.core.SessionPart
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.Store

/**
 * The achievements engine of GOG game [id] while its session runs: [GogComet.begin] opens the
 * session's launch generation and [GogComet.prepare] starts the engine for the game; [stop] ends
 * that generation. The engine's start and stop wait on the guest, so they run off the main thread.
 */
class GogCometPart(private val context: Context, private val id: String) : SessionPart() {
    private var generation: String? = null

    override fun start() {
        if (!GogComet.begin()) return
        generation = SessionState.sessionId
        Thread({ GogComet.prepare(context, id) }, "gog-comet-start").start()
    }

    override fun stop() {
        val ending = generation ?: return
        Thread({ GogComet.end(ending) }, "gog-comet-end").start()
    }

    companion object {
        /** The part for a session of library game [gameId] when it is a GOG game; else null. */
        fun forGame(context: Context, gameId: String?): GogCometPart? =
            gameId?.let { Library.find(context, it) }?.takeIf { it.store == Store.GOG.id }?.storeId?.let { GogCometPart(context, it) }
    }
}
