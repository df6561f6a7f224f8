package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * Turns physical Back presses, tracked per device, into a Quick Access Menu
 * gesture: holding Back reports the QAM as pressed until the last held press
 * is released, and short presses are handed to [BackTaps] as taps.
 */
class BackQamInput(
    /** Reports whether a held Back press has the QAM pressed. */
    private val setPressed: (Boolean) -> Unit,
    /** Handed to [BackTaps], which reports taps through it. */
    private val onTap: (Boolean) -> Unit,
    /** The double-tap window, handed to [BackTaps]. */
    private val doubleTapMs: () -> Long = { 500L },
    /** Called when presses are cancelled or the last held press's device is removed. */
    private val onCancel: () -> Unit = {},
    /** Whether a long Back press counts as a hold right now. */
    private val holds: () -> Boolean = { true },
    /** Handed to [BackTaps]. */
    atOnce: () -> Boolean = { false },
    /** Handed to [BackTaps]. */
    sameAction: () -> Boolean = { false },
) {
    private class Press(val hold: Runnable, var held: Boolean = false, var used: Boolean = false)

    // Hold timers run on the main thread and touch the press state without locking.
    private val handler = Handler(Looper.getMainLooper())
    private val presses = mutableMapOf<Int, Press>()

    /** Devices whose press was cancelled before its release: their remaining Back events are swallowed. */
    private val cancelled = mutableSetOf<Int>()

    private val taps = BackTaps(doubleTapMs, atOnce, onTap, sameAction)

    /** Whether [BackTaps] has a tap pending. */
    val awaitingTap: Boolean get() = taps.pending

    /** Forgets a pending tap. */
    fun cancelTap() = taps.cancel()

    /**
     * Other input joined the Back presses: none of them is a tap any more, and
     * when holds count they all become held at once.
     */
    fun onChordInput() {
        // With no Back press in flight, other input changes nothing.
        if (presses.isEmpty()) return
        if (!holds()) {
            presses.values.forEach {
                handler.removeCallbacks(it.hold)
                it.used = true
            }
            cancelTap()
            return
        }
        // Pressed is reported only on the first hold, so several devices holding Back report it
        // once.
        val qamWasOpen = presses.values.any { it.held }
        presses.values.forEach {
            handler.removeCallbacks(it.hold)
            it.held = true
            it.used = true
        }
        cancelTap()
        if (!qamWasOpen) setPressed(true)
    }

    /**
     * Handles [event] if it is Back. Returns whether it is consumed; when not
     * [enabled], pending presses are cancelled first.
     */
    fun onKeyEvent(event: KeyEvent, enabled: Boolean): Boolean {
        // Runs for every event while disabled, Back or not, so onCancel is called each time.
        if (!enabled) cancel()
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        val id = event.deviceId
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeats of a tracked or cancelled press are consumed, so they never reach
                // the app underneath.
                if (event.repeatCount > 0) return enabled || id in presses || id in cancelled
                // A fresh press ends the swallowing left by an earlier cancel.
                cancelled.remove(id)
                if (!enabled || event.isCanceled) return false
                // A repeated down from the same device keeps the first press and its timer.
                if (id in presses) return true // this device's press is already tracked
                taps.hold()
                val press = Runnable {
                    presses[id]?.let {
                        // With holds off when the timer fires, the long press is spent: neither a
                        // hold nor a tap.
                        if (!holds()) {
                            it.used = true
                            cancelTap()
                            return@Runnable
                        }
                        val qamWasOpen = presses.values.any { p -> p.held }
                        it.held = true
                        // The hold is the whole gesture; a release — this one or
                        // another device's — must not report a tap on top of it.
                        presses.values.forEach { p -> p.used = true }
                        cancelTap()
                        if (!qamWasOpen) setPressed(true)
                    }
                }
                val qamOpen = presses.values.any { it.held }
                // A press starting while another is held is no tap.
                presses[id] = Press(press, used = qamOpen)
                // Removed on release; if it fires first, the press becomes a hold.
                handler.postDelayed(press, HOLD_REPEAT_MS)
            }
            KeyEvent.ACTION_UP -> {
                val press = presses.remove(id)
                val swallow = id in cancelled
                cancelled.remove(id)
                press?.let {
                    handler.removeCallbacks(it.hold)
                    // The QAM is reported released only when the last held press lets go.
                    if (it.held && presses.values.none { p -> p.held }) setPressed(false)
                    // Only an unused, uncancelled press is a tap; a cancelled release also drops
                    // any pending tap.
                    if (!it.used && !event.isCanceled) taps.tap()
                    else if (event.isCanceled) cancelTap()
                }
                // While disabled, a Back release with no press behind it passes through; all other
                // releases are consumed.
                if (press == null && !swallow && !enabled) return false
            }
            else -> return id in presses || id in cancelled
        }
        return true
    }

    /**
     * Drops every press in flight and swallows their remaining events; a press
     * that was held reports the QAM released.
     *
     * [keepTap]: leaves a pending tap in place.
     */
    fun cancel(keepTap: Boolean = false) {
        if (!keepTap) cancelTap()
        val held = presses.values.any { it.held }
        // The abandoned presses' later events are swallowed.
        presses.keys.forEach { handler.removeCallbacks(presses[it]!!.hold) }
        cancelled += presses.keys
        presses.clear()
        onCancel()
        if (held) setPressed(false)
    }

    /** A device left: its pending hold must not fire against nothing. */
    fun onDeviceRemoved(device: Int) {
        // A device that left no longer has events to swallow.
        cancelled.remove(device)
        val press = presses.remove(device) ?: return
        handler.removeCallbacks(press.hold)
        cancelTap()
        if (press.held) {
            val others = presses.values.any { it.held }
            if (others) return // another device's press still holds the QAM
            onCancel()
            setPressed(false)
        }
    }

    companion object {
        /** How long Back must be held before the press counts as a hold. */
        private const val HOLD_REPEAT_MS = 700L
    }
}
