/*
 * Forwards a Long and a nullable String, in that order, to setDrawerGameFexPreset; null passes
 * through.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySetDrawerGameFexPresetRef(@JvmField val activity: SessionActivity) :
    Function2<Long, String?, Unit> {
    override fun invoke(p1: Long, p2: String?) {
        activity.setDrawerGameFexPreset(p1, p2)
    }
}
