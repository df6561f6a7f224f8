package com.taldevik.launcher

/** Unfolded controls column callback: forwards to the activity's QAM tap. */
internal class TapQamAction(private val activity: SessionActivity) : () -> Unit {
    /**
     * Keeps the activity referenced while the controls column holds this callback.
     */
    override fun invoke() = activity.tapQam()
}
