package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.SoundtrackIndex

// Adds a search hit's track to the picked set, or removes it when it is already picked.
internal class TrackPickerToggle(
    private val on: Boolean,
    private val hit: SoundtrackIndex.Hit,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
                                    // A new set is assigned rather than mutated, so the state
                                    // change is seen. Adding a present path or removing an absent
                                    // one leaves the set equal.
                                    picked.value =
                                        if (on) {
                                            picked.value - hit.ref.path
                                        } else {
                                            picked.value + hit.ref.path
                                        }
    }
}
