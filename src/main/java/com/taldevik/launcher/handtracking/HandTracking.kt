package com.taldevik.launcher.handtracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.input.ControllerPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state and settings for the opt-in camera hand tracking add-on.
 */
object HandTracking {
    /**
     * Keys of the persisted choices; renaming one drops what users already stored.
     */
    private const val ENABLED = "handCamera"
    private const val ASKED = "handCameraAsked"
    private const val SIDE = "handCameraSide"

    data class Settings(
        val enabled: Boolean = false,
        val asked: Boolean = false,
        val side: String? = null,
        val permitted: Boolean = false,
        val sides: Set<String> = emptySet(),
        val downloaded: Boolean = false,
    ) {
        /**
         * Sides is left empty below API 31, so usable is then always false.
         */
        val usable: Boolean get() = sides.isNotEmpty()

        /** Enabled, permitted, usable and already downloaded. */
        val ready: Boolean get() = enabled && permitted && usable && downloaded
    }

    private val state = MutableStateFlow(Settings())

    /** Current settings, refreshed by [load] and [refreshPermission]. */
    val settings: StateFlow<Settings> = state.asStateFlow()

    /**
     * A race on first use may list cameras twice; the last result written is kept.
     */
    @Volatile
    private var cameras: List<TrackingCamera>? = null

    val supported: Boolean get() = Build.VERSION.SDK_INT >= 31

    /**
     * Read persisted choices and probe hardware capabilities without prompting again.
     */
    fun load(context: Context): Settings {
        val prefs = ControllerPrefs.prefs(context)
        val available = cameras(context)
        val current =
            Settings(
                enabled = prefs.getBoolean(ENABLED, false),
                asked = prefs.getBoolean(ASKED, false),
                side = prefs.getString(SIDE, null),
                permitted = permitted(context),
                sides = if (supported) TrackingCameras.sides(available) else emptySet(),
                downloaded = TrackingPack.installed(context),
            )
        // State is published before the pack check, so observers see the choice even if the fetch
        // is slow.
        state.value = current
        // Re-check the pack state and fetch it again when it is missing.
        if (current.enabled && current.usable && !current.downloaded) {
            // A null refresh result starts nothing; only a Missing state triggers a fetch.
            TrackingPack.refresh(context)?.let { if (it == AddonPack.State.Missing) TrackingPack.ensure(context) }
        }
        return current
    }

    /** Tracking cameras, cached per process. */
    fun cameras(context: Context): List<TrackingCamera> {
        var result = cameras
        if (result == null) {
            result = TrackingCameras.list(context.applicationContext)
            cameras = result
        }
        return result
    }

    /** Camera picked for the stored side. */
    fun camera(context: Context): TrackingCamera? = TrackingCameras.pick(cameras(context), state.value.side)

    fun permitted(context: Context): Boolean = context.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    /** Refresh only the camera permission observation. */
    fun refreshPermission(context: Context) {
        // Prefs, cameras and pack state are not re-read here.
        state.value = state.value.copy(permitted = permitted(context))
    }

    /** Store an allowed choice and start model acquisition. @param side null keeps existing camera side. */
    fun allow(
        context: Context,
        side: String?,
    ) {
        val edit =
            ControllerPrefs
                .prefs(context)
                .edit()
                .putBoolean(ASKED, true)
                .putBoolean(ENABLED, true)
        // A null side leaves any stored side in place.
        if (side != null) edit.putString(SIDE, side)
        edit.apply()
        // Reloading republishes the state and may start the pack fetch.
        load(context)
    }

    /** Store a declined choice. */
    fun decline(context: Context) {
        ControllerPrefs
            .prefs(context)
            .edit()
            .putBoolean(ASKED, true)
            .putBoolean(ENABLED, false)
            .apply()
        load(context)
    }

    fun setEnabled(
        context: Context,
        on: Boolean,
    ) {
        // Toggling also marks the prompt as asked, so shouldAsk stays false afterwards.
        ControllerPrefs
            .prefs(context)
            .edit()
            .putBoolean(ASKED, true)
            .putBoolean(ENABLED, on)
            .apply()
        load(context)
    }

    fun setSide(
        context: Context,
        side: String,
    ) {
        ControllerPrefs.prefs(context).edit().putString(SIDE, side).apply()
        load(context)
    }

    /** Asks once, and only for headsets with at least one compatible camera. */
    fun shouldAsk(
        settings: Settings,
        headset: Boolean,
    ): Boolean = headset && !settings.asked && settings.usable

    /**
     * Whether hand tracking should run in this session: supported and the settings are ready.
     */
    fun wanted(context: Context): Boolean = supported && load(context).ready

    /**
     * StateFlow skips equal values, so each request bumps a counter to give a new value.
     * Collectors may skip intermediate counts but always see the latest.
     */
    private val checks = MutableStateFlow(0)

    /** Bumped by [requestCheck]; observers re-read the system grant on change. */
    val checkRequests: StateFlow<Int> = checks.asStateFlow()

    /** Ask observers to re-read the system grant state. */
    fun requestCheck() {
        checks.value = checks.value + 1
    }
}
