/*
 * Wraps a SessionActivity as a one-argument function that hands each proton id to
 * chooseDrawerDefaultProton.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityChooseDrawerDefaultProtonRef(@JvmField val activity: SessionActivity) :
    Function1<String, Unit> {
    override fun invoke(protonId: String) {
        activity.chooseDrawerDefaultProton(protonId)
    }
}
