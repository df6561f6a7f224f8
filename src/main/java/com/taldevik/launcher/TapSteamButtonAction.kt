package com.taldevik.launcher

/** Unfolded controls column callback: forwards to the activity's Steam button tap. */
internal class TapSteamButtonAction(private val activity: SessionActivity) : () -> Unit {
    /**
     * Keeps a strong reference to the activity for as long as this callback is held.
     */
    override fun invoke() = activity.tapSteamButton()
}
