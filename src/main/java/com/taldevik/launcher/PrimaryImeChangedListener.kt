/*
 * Forwards primary-IME change flags to SessionActivity.onPrimaryImeChanged.
 */
package com.taldevik.launcher

internal class PrimaryImeChangedListener(val activity: SessionActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = activity.onPrimaryImeChanged(p1)
}
