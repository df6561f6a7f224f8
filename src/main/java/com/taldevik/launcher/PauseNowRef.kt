package com.taldevik.launcher

// a `::pauseNow` bound reference.
internal class PauseNowRef(private val activity: SessionActivity) : () -> Unit {
    /**
     * Each invoke calls pauseNow on the captured activity, with no guard.
     */
    override fun invoke() = activity.pauseNow()
}
