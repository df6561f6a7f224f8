package com.taldevik.launcher

/**
 * Asks steamStartBusy afresh on each call; nothing is cached between calls here.
 */
internal class FrontEndActivityQueuedLaunchRunner3(private val that: FrontEndActivity) : () -> Boolean {
    override fun invoke(): Boolean = that.steamStartBusy()
}
