/*
 * Wraps a SessionActivity as a (Long, String?) -> Unit, and a null version is passed on unchanged.
 */
package com.taldevik.launcher

// a `::setDrawerGameProton` bound reference.
internal class SetDrawerGameProtonRef(private val activity: SessionActivity) :
    (Long, String?) -> Unit {
    override fun invoke(id: Long, version: String?) =
        activity.setDrawerGameProton(id, version)
}
