package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.gpu.FrameGen

/** A game's own launch profile: everything set for one game scope rather than globally. */
object GameProfileManager {
    /** Puts the game under [scope] back on the global settings. */
    fun reset(context: Context, scope: String) {
        FrameGen.clearGame(context, scope)
        ComponentsManager.clearGameComponents(context, scope)
        SessionPrefs.clearGameUpscaler(context, scope)
        SessionPrefs.clearGameTextureFiltering(context, scope)
        SessionPrefs.clearGameBottomScreen(context, scope)
        GameEnvironmentStore.setGameFexPreset(context, scope, null)
    }
}
