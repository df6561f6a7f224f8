package com.taldevik.launcher

/**
 * Asks runtimeChangesBlocked on every call, so the answer is never cached here.
 */
internal class FrontEndActivityOnCreate1(private val that: FrontEndActivity) : () -> Boolean {
    override fun invoke(): Boolean = that.runtimeChangesBlocked()
}
