/*
 * Routes controller home-button key events into one shared HomeGuideInput, which reports press
 * state and cancellations through the callbacks of whichever owner is attached. Attaching replaces
 * the previous owner. Cancel and detach act only when the caller is the current owner, compared by
 * identity.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import com.taldevik.launcher.HomeApp

object HomeButtonShortcuts {
    private var owner: Any? = null
    private var enabled: () -> Boolean = { false }
    private var setPressed: (Boolean) -> Unit = {}
    private var onCancel: () -> Unit = {}
    /**
     * These lambdas read the fields at call time, so a later attach redirects the existing input
     * to the new owner.
     */
    private val input = HomeGuideInput(
        { setPressed(it) },
        { onCancel() },
    )

    fun attach(owner: Any, enabled: () -> Boolean, setPressed: (Boolean) -> Unit, onCancel: () -> Unit) {
        // A press that is in progress ends under the old owner's callbacks before they are swapped
        // out.
        input.cancel()
        this.owner = owner
        this.enabled = enabled
        this.setPressed = setPressed
        this.onCancel = onCancel
    }

    fun cancel(owner: Any) {
        if (this.owner === owner) input.cancel()
    }

    fun detach(owner: Any) {
        if (this.owner !== owner) return
        input.cancel()
        this.owner = null
        enabled = { false }
        setPressed = {}
        onCancel = {}
    }

    /**
     * Only home keys from a gamepad source or a PadBridge controller reach input. The enabled flag
     * passed to it also requires this app to be the default home.
     */
    fun onKeyEvent(context: Context, event: KeyEvent): Boolean =
        HomeGuideInput.isHome(event.keyCode) &&
            (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || PadBridge.isFromController(event.device)) &&
            input.onKeyEvent(event, enabled() && HomeApp.isDefault(context))

    fun release() = input.cancel()
    fun onDeviceRemoved(device: Int) = input.onDeviceRemoved(device)
}
