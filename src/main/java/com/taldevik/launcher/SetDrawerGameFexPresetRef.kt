/*
 * Wraps a SessionActivity as a (Long, String?) -> Unit, and the id and a possibly null preset go
 * through unchanged.
 */
package com.taldevik.launcher

// a `::setDrawerGameFexPreset` bound reference.
internal class SetDrawerGameFexPresetRef(private val activity: SessionActivity) :
    (Long, String?) -> Unit {
    override fun invoke(id: Long, preset: String?) =
        activity.setDrawerGameFexPreset(id, preset)
}
