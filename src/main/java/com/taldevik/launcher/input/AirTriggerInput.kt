package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import com.taldevik.launcher.input.AirTriggerAction.LATCH
import com.taldevik.launcher.input.AirTriggerAction.RAPID
import java.util.EnumMap
import java.util.EnumSet

/**
 * Turns the side-trigger key presses into the chosen target button.
 *
 * A press goes either to the screen, when [onScreen] accepts it, or through
 * the trigger's [InputSurfaceSource] on [InputRole.PRIMARY].
 */
internal class AirTriggerInput(
    private val pad: PadBridge,
    /**
     * Asked to press or release the target on screen instead of through the
     * source; returns whether it did. The last flag marks a cancelled release.
     * Off by default.
     */
    private val onScreen: (id: String, trigger: AirTrigger, pressed: Boolean, release: Boolean) -> Boolean = { _, _, _, _ -> false },
    /** Told whenever a trigger is touched or let go. */
    private val touched: (AirTrigger, Boolean) -> Unit = { _, _ -> },
    /** Runs the RAPID timers. */
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    private val sources = EnumMap<AirTrigger, InputSurfaceSource>(AirTrigger::class.java)
    private val setups = EnumMap<AirTrigger, AirTriggerSetup>(AirTrigger::class.java)

    /** Triggers currently held down. */
    private val held = EnumSet.noneOf(AirTrigger::class.java)

    /** Triggers currently pulling their target, over the bridge or on screen. */
    private val pressed = EnumSet.noneOf(AirTrigger::class.java)

    /** `pressed` targets that went to the screen instead of the pad, by trigger. */
    private val heldOnScreen = EnumMap<AirTrigger, String>(AirTrigger::class.java)

    /** Pending RAPID steps per trigger. */
    private val timers = EnumMap<AirTrigger, Runnable>(AirTrigger::class.java)

    /** Rebuild the delivery targets for every trigger whose setup changed. */
    fun configure(setups: Map<AirTrigger, AirTriggerSetup>) {
        for (trigger in AirTrigger.entries) {
            val next = setups[trigger]
            // An unchanged setup keeps its running press and timer.
            if (this.setups[trigger] == next) continue

            // The timer goes first so a pending RAPID step cannot press or release during the
            // change.
            stop(trigger)
            if (sources[trigger]?.element != next?.target) {
                // New target: drop the press and replace the old source.
                pressed.remove(trigger)
                // A press held on screen is told it ended as a cancelled release.
                heldOnScreen.remove(trigger)?.let { onScreen(it, trigger, false, true) }
                sources.remove(trigger)?.close()
                // The new source starts unpressed; a trigger still held only clears held on
                // release.
                if (next != null) sources[trigger] = InputSurfaceSource(pad, InputRole.PRIMARY, next.target)
            } else if (pressed.contains(trigger)) {
                // Same target, new setup: end the running press as cancelled.
                unpress(trigger, cancelled = true)
            }
            if (next != null) this.setups[trigger] = next else this.setups.remove(trigger)
        }
    }

    /** Host seam: a raw key event from the activity. */
    fun onKey(event: android.view.KeyEvent, enabled: () -> Boolean): Boolean {
        // Cheap keycode check before the device lookup.
        if (event.keyCode != AirTrigger.LEFT.keyCode && event.keyCode != AirTrigger.RIGHT.keyCode) return false

        // A code from a device that is not the trigger controller (another
        // pad's L2 or R2) is not consumed.
        val trigger = AirTrigger.of(event.keyCode, event.device) ?: return false

        val actionDown = event.action == KeyEvent.ACTION_DOWN
        // Only a press asks whether triggers are enabled; a release always
        // gets through.
        return onKey(trigger, event.action, event.repeatCount, enabled = actionDown && enabled())
    }

    fun onKey(trigger: AirTrigger, action: Int, repeatCount: Int, enabled: Boolean): Boolean {
        val source = sources[trigger]
        when (action) {
                KeyEvent.ACTION_DOWN -> {
                    // Auto-repeats and a second down without an up are ignored; a trigger with no
                    // source is never pressed.
                    if (source != null && enabled && repeatCount == 0 && held.add(trigger)) {
                        touched(trigger, true)
                        val setup = setups[trigger]
                        when {
                            // A second LATCH press ends the latch. Any other press while already
                            // pulling does nothing.
                            setup?.action == LATCH && trigger in pressed -> unpress(trigger, cancelled = false)
                            trigger !in pressed -> {
                                press(trigger, source)
                                if (setup?.action == RAPID) {
                                    // Each step only presses or releases, so the period is half a
                                    // click: 5 clicks/s gives 100 ms steps. clicksPerSecond must
                                    // be non-zero.
                                    rapid(trigger, periodMs = 500L / setup.rate.clicksPerSecond)
                                }
                            }
                        }
                    }
                }
                KeyEvent.ACTION_UP ->
                    if (held.remove(trigger)) {
                        touched(trigger, false)
                        // LATCH keeps the target pulling past the release.
                        if (setups[trigger]?.action != LATCH) {
                            stop(trigger)
                            if (trigger in pressed) unpress(trigger, cancelled = false)
                        }
                        // Consumed even if the source was removed after the press.
                        return true
                    }
            }

        // Consumed whenever the trigger has a source, even when ignored, so the key does not reach
        // anything else.
        return source != null
    }

    /** Alternate press and release of the target every [periodMs] until stopped. */
    private fun rapid(trigger: AirTrigger, periodMs: Long) {
        val step = object : Runnable {
            override fun run() {
                // The first step, one period after the press, is a release.
                if (trigger in pressed) {
                    unpress(trigger, cancelled = false)
                } else {
                    sources[trigger]?.let { press(trigger, it) }
                }
                // Reposts itself forever; only stop removes it.
                handler.postDelayed(this, periodMs)
            }
        }
        timers[trigger] = step
        handler.postDelayed(step, periodMs)
    }

    private fun stop(trigger: AirTrigger) {
        timers.remove(trigger)?.let(handler::removeCallbacks)
    }

    private fun press(trigger: AirTrigger, source: InputSurfaceSource) {
        pressed.add(trigger)
        // The screen is asked on every press and may refuse the target.
        if (source.element == setups[trigger]?.element && onScreen(source.element.id, trigger, true, false)) {
            heldOnScreen[trigger] = source.element.id
            // The source must not stay latched while the screen holds the press.
            if (source.latched) source.release()
        } else {
            source.update(1f)
        }
    }

    private fun unpress(trigger: AirTrigger, cancelled: Boolean) {
        pressed.remove(trigger)
        // A screen press ends on screen, otherwise on the source.
        heldOnScreen.remove(trigger)?.let { onScreen(it, trigger, false, cancelled) }
            ?: sources[trigger]?.run { if (cancelled) cancel() else update(0f) }
    }

    /** Stop every timer and let go of everything held or pressed. */
    fun release() {
        // Timers stop first so no step presses again during teardown.
        for (trigger in AirTrigger.entries) stop(trigger)
        for (trigger in held.toList()) {
            held.remove(trigger)
            touched(trigger, false)
        }
        // Through `unpress` rather than the sources directly: a press held on
        // screen must announce its own end to the screen.
        for (trigger in pressed.toList()) unpress(trigger, cancelled = true)
        // Every source is released, including latched ones no trigger still pulls.
        sources.values.forEach(InputSurfaceSource::release)
    }

    fun close() {
        release()
        sources.values.forEach(InputSurfaceSource::close)
        // With no sources, onKey returns false for both triggers until configure is called again.
        sources.clear()
        // Cleared so the next configure rebuilds every trigger.
        setups.clear()
    }
}
