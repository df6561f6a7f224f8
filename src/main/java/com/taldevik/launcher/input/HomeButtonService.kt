/*
 * An accessibility service that passes key events and input-device removals to
 * HomeButtonShortcuts. It releases any home press in progress when it is interrupted, unbound or
 * destroyed. The input-device listener is registered when the service connects and unregistered in
 * onDestroy.
 */
package com.taldevik.launcher.input

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.taldevik.launcher.core.SteamIntegration

class HomeButtonService : AccessibilityService(), InputManager.InputDeviceListener {
    // Forwards key events to HomeButtonShortcuts, which decides per event whether to act.

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() = HomeButtonShortcuts.release()

    override fun onServiceConnected() {
        // With a main-looper Handler, the device callbacks below run on the main thread.
        getSystemService(InputManager::class.java)
            ?.registerInputDeviceListener(this, Handler(Looper.getMainLooper()))
    }

    /**
     * Returning true consumes the key so that it does not go on to other apps, and false lets it
     * pass.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean = HomeButtonShortcuts.onKeyEvent(this, event)
    override fun onInputDeviceRemoved(deviceId: Int) = HomeButtonShortcuts.onDeviceRemoved(deviceId)
    override fun onInputDeviceAdded(deviceId: Int) = Unit
    override fun onInputDeviceChanged(deviceId: Int) = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        // Releasing the press first keeps a home press from staying held once the service stops
        // receiving key events.
        HomeButtonShortcuts.release()
        SteamIntegration.syncShortcutsListing(this)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        HomeButtonShortcuts.release()
        // The listener added in onServiceConnected is removed here, so device removals stop
        // arriving after destruction.
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(this)
        super.onDestroy()
    }
}
