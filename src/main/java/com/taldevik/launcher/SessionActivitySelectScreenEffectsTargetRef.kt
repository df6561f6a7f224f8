/*
 * Wraps a SessionActivity as a function that hands each target string to
 * selectScreenEffectsTarget.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySelectScreenEffectsTargetRef(@JvmField val activity: SessionActivity) :
    Function1<String, Unit> {
    override fun invoke(target: String) {
        activity.selectScreenEffectsTarget(target)
    }
}
