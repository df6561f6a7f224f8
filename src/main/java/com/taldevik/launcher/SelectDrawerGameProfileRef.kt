/*
 * Wraps a SessionActivity as a (Long?) -> Unit, and a null id is forwarded as is.
 */
package com.taldevik.launcher

// a `::selectDrawerGameProfile` bound reference.
internal class SelectDrawerGameProfileRef(private val activity: SessionActivity) :
    (Long?) -> Unit {
    override fun invoke(id: Long?) = activity.selectDrawerGameProfile(id)
}
