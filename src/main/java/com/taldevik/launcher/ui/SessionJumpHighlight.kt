/*
 * Sets sessionDisplay to true when a pending jump's label is in sessionLabels. A null jump or an
 * unmatched label changes nothing.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

import kotlin.collections.List

internal class SessionJumpHighlight(
    private val jump: SettingsJump.Target?,
    private val sessionLabels: List<String>,
    private val sessionDisplay: MutableState<Boolean>,
) {
    fun highlight() {
        if (jump != null && sessionLabels.contains(jump.label)) {
            sessionDisplay.value = true
        }
    }
}
