/*
 * Handles the selecting gesture on a track: while selecting it flips the track's pick, and
 * otherwise it starts selection with just this track picked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

internal class TrackSelectClick(
    private val flip: () -> Unit, private val id: String,
    private val selecting: MutableState<Boolean>, private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        when {
            selecting.value -> flip()
            else -> { selecting.value = true; picked.value = setOf(id) }
        }
    }
}
