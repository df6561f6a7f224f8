package com.taldevik.launcher

import android.content.Context
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.GameEnvironmentStore

/** The environment files the guest reads when a game starts. */
internal object GuestEnv {
    /**
     * After a component swap while a Steam session runs, writes the guest's game environment
     * again so the game's next start from Steam sees it. [workDir] is the game's work dir as the
     * guest sees it, or null when it could not be found; [mode] is the session mode.
     */
    fun applySteamComponentFiles(context: Context, workDir: String?, mode: String?) {
        if (!Library.isSteamSession(mode)) return
        GameEnvironmentStore.publish(context)
    }
}
