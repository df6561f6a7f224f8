package com.taldevik.launcher.glasses

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Mirrors the session menu onto the glasses while it is open on the phone, so it can be used
 * without taking the glasses off, and keeps the mirrored menu centred in view.
 */
object GlassesMenuMirror {
    /** The session menu is open and the glasses show the game. */
    private val shownFlow = MutableStateFlow(false)
    val shown: StateFlow<Boolean> = shownFlow.asStateFlow()

    /** Counts recenter requests; the mirrored menu re-centres on each change. */
    private val recenterFlow = MutableStateFlow(0)
    val recenters: StateFlow<Int> = recenterFlow.asStateFlow()

    private var app: Context? = null

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    /** The session menu of [activity] opened or closed. */
    fun setSessionMenuVisible(activity: Activity, visible: Boolean) {
        val glasses = Glasses.state.value
        shownFlow.value = visible && glasses.usable && Glasses.settings.value.gameOnGlasses &&
            activity.display?.displayId != glasses.displayId
    }

    fun recenter() {
        recenterFlow.value++
    }
}
