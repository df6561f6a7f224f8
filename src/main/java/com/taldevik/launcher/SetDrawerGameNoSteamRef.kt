/*
 * Wraps a SessionActivity as a (Long, Boolean) -> Unit, forwarding the id and the flag in the same
 * order.
 */
package com.taldevik.launcher

// a `::setDrawerGameNoSteam` bound reference.
internal class SetDrawerGameNoSteamRef(private val activity: SessionActivity) :
    (Long, Boolean) -> Unit {
    override fun invoke(id: Long, value: Boolean) =
        activity.setDrawerGameNoSteam(id, value)
}
