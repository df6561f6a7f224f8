/*
 * Manages a window blur-behind effect for an Activity: start registers a listener that mirrors the
 * window manager's cross-window blur setting into observable state, and stop removes it.
 * prepare(true) must run before show, because it makes the window background transparent and
 * records that blur may be applied. show then toggles the wallpaper flag, the blur-behind flag and
 * the blur radius together. Below Android 12, none of these methods touch the window.
 */
package com.taldevik.launcher.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import java.util.function.Consumer

/**
 * Window blur-behind for the launcher on Android 12+. Availability follows
 * the window manager's cross-window blur setting and is kept in Compose
 * snapshot state so readers recompose when it changes.
 */
internal class LauncherFrost(private val activity: Activity) {
    private val availableState = mutableStateOf(false)
    /**
     * Holds the unregister action for the current listener. A non-null value means start has run
     * without a matching stop, which is how start avoids registering twice.
     */
    private var stopListening: (() -> Unit)? = null

    /** Whether prepare(true) took effect; show does nothing otherwise. */
    var prepared: Boolean = false
        private set
    val available: Boolean
        get() = availableState.value
    val supported: Boolean
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            false
        } else {
            // On Android 12+ this is true when blur is currently enabled, or when power-save mode
            // is on even if blur is off at that moment. A missing PowerManager counts as not being
            // in power-save mode.
            available || activity.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        }

    fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || stopListening != null) return
        val windowManager = activity.windowManager
        val update = Consumer<Boolean> { new -> availableState.value = new }
        // Seeds the state with the current value before registering, so readers see the right
        // value even if no change event ever arrives.
        availableState.value = windowManager.isCrossWindowBlurEnabled
        windowManager.addCrossWindowBlurEnabledListener(update)
        stopListening = { windowManager.removeCrossWindowBlurEnabledListener(update) }
    }

    fun stop() {
        stopListening?.invoke()
        stopListening = null
    }

    fun prepare(on: Boolean) {
        // Always reassigned, so prepare(false) disables later show calls; it does not restore the
        // earlier background.
        prepared = on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        if (prepared) {
            activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun show(on: Boolean) {
        if (!prepared || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val window = activity.window
        if (on) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            )
        } else {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
            )
        }
        // With density 2.75 the radius is (28 × 2.75).toInt() = 77 px; hiding sets it back to 0.
        val attrs = window.attributes
        // Blur radius of 28 dp, converted to pixels.
        attrs.blurBehindRadius = if (on) {
            (28 * activity.resources.displayMetrics.density).toInt()
        } else {
            0
        }
        // Writing the attributes back through the window is what applies the changed flags'
        // radius.
        window.attributes = attrs
    }
}
