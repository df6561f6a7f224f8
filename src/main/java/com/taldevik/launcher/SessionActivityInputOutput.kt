/*
 * Implements InputOutput by routing keys, buttons, pointer motion, scrolling and commands into
 * SessionActivity. Keys and buttons go straight into the held sets, and scrolls go to
 * sendSceneWheel. Pointer motion is applied at once on the main thread or posted from other
 * threads. Commands are always posted to the UI handler, and they are dropped if the activity has
 * become unusable by the time they run.
 */
package com.taldevik.launcher

import android.os.Looper
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputOutput
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.SecondScreenPresentation
import com.taldevik.launcher.wayland.WaylandCompositor

internal class SessionActivityInputOutput(val activity: SessionActivity) : InputOutput {
    /**
     * key and button both write into held sets with the same first argument, 4, so both follow one
     * tracking path.
     */
    override fun key(code: Int, down: Boolean) = activity.heldKeys.set(4, code, down)
    override fun button(code: Int, down: Boolean) = activity.heldButtons.set(4, code, down)
    override fun pointer(dx: Float, dy: Float) {
        // On the main thread only menuOwnsController is checked. Motion from other threads is
        // posted and also checks resume, suspend, PiP and input-settings state when it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!activity.menuOwnsController) activity.moveInputPointer(dx, dy)
        } else {
            activity.uiHandler.post {
                if (!activity.resumed || SessionState.suspended || activity.pipUi ||
                    activity.menuOwnsController || activity.inputSettingsOpen
                ) return@post
                activity.moveInputPointer(dx, dy)
            }
        }
    }
    override fun scroll(steps: Int) = activity.sendSceneWheel(steps)
    override fun scrollHorizontal(steps: Int) = activity.sendSceneWheel(steps, true)
    override fun requestMotion() = activity.inputMotion.request()
    /**
     * A command without a role is treated as coming from InputRole.PHYSICAL.
     */
    override fun command(command: InputCommand) = command(command, InputRole.PHYSICAL)
    override fun command(command: InputCommand, role: InputRole) {
        activity.uiHandler.post {
            // These state checks run when the posted block executes, not when the command arrives,
            // so a command queued just before pause or PiP is discarded.
            if (!activity.resumed || activity.isDestroyed || activity.pipUi || SessionState.suspended) return@post
            when (command) {
                InputCommand.MENU -> { activity.releasePads(); activity.drawerOpen = true }
                // A PRIMARY-role request always toggles the PC keyboard. Any other role first asks
                // the second-screen presentation, and toggles only when no presentation exists or
                // it does not return true.
                InputCommand.KEYBOARD -> if (role == InputRole.PRIMARY ||
                    activity.secondScreenPresentation?.showKeyboard() != true) activity.togglePcKeyboard()
                InputCommand.STEAM -> activity.tapSteamButton()
                InputCommand.QUICK_ACCESS -> activity.tapQam()
                InputCommand.GAME_ZOOM_IN -> {
                    // Steps of 0.25 are capped at 3, so 2.9 becomes 3.0, not 3.15.
                    activity.gameZoom = (activity.gameZoom + 0.25f).coerceAtMost(3f)
                    SessionState.gameZoom = activity.gameZoom
                    // Any failure from the native call is swallowed, so the activity and
                    // SessionState still keep the new zoom.
                    runCatching { WaylandCompositor.nativeSetZoom(activity.gameZoom) }
                }
                InputCommand.GAME_ZOOM_OUT -> {
                    // The floor of 1 means 1.1 becomes 1.0, not 0.85.
                    activity.gameZoom = (activity.gameZoom - 0.25f).coerceAtLeast(1f)
                    SessionState.gameZoom = activity.gameZoom
                    runCatching { WaylandCompositor.nativeSetZoom(activity.gameZoom) }
                }
            }
        }
    }
}
