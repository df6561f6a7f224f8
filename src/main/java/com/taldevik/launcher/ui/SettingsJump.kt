package com.taldevik.launcher.ui

import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Jump target set by the settings search; the destination screen reads it to bring the
 *  matching label into view. */
object SettingsJump {
    /** `at`: uptimeMillis stamp of when the jump was requested. */
    class Target(
        val label: String,
        val at: Long = SystemClock.uptimeMillis(),
    )

    /**
     * Compose state, so screens reading it recompose when it changes. Null means no jump is
     * pending.
     */
    var target by mutableStateOf<Target?>(null)

    /**
     * Each call makes a new Target, so asking twice for the same label still counts as a change.
     */
    fun to(label: String) { target = Target(label) }
}
