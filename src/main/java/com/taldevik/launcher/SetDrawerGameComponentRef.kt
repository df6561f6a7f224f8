/*
 * Wraps a SessionActivity as a three-argument (Long, String, String?) -> Unit, and a null version
 * passes through untouched.
 */
package com.taldevik.launcher

// a `::setDrawerGameComponent` bound reference.
internal class SetDrawerGameComponentRef(private val activity: SessionActivity) :
    (Long, String, String?) -> Unit {
    override fun invoke(id: Long, category: String, version: String?) =
        activity.setDrawerGameComponent(id, category, version)
}
