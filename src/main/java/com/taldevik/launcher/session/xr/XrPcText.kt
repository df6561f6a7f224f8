package com.taldevik.launcher.session.xr

import com.taldevik.launcher.input.PC_KEY_ROWS
import com.taldevik.launcher.input.PcKey

/** Applies a [PcKey] event from the keyboard panel to the [XrKeyTarget]: a
 * shift-chord, caps lock, or the usual character / Enter / Backspace / space. Backspace auto-repeats
 * while held (after a pause, then at a fixed rate), scheduled via the [timer]; any other key press or
 * the Backspace release ends the repeat. */
class XrPcText(private val target: XrKeyTarget, private val timer: XrTimer = XrTimer.main) {

    /** Single-character keys by code, taken from the key layout (arrows excluded). */
    private val keys = PC_KEY_ROWS.flatten()
        .filter { it.labelRes == 0 && it.label.length == 1 && it.code !in ARROWS }
        .associateBy { it.code }
    /**
     * Holds the shift codes currently held, so releasing one shift while the other is still down
     * keeps letters shifted.
     */
    private val shifts = mutableSetOf<Int>()
    private var caps = false
    private var stopRepeat: (() -> Unit)? = null

    fun key(code: Int, down: Boolean) {
        when (code) {
            LEFT_SHIFT, RIGHT_SHIFT -> if (down) shifts += code else shifts -= code
            // Caps toggles on press only; its release is ignored. It also ends any running
            // Backspace repeat.
            CAPS -> if (down) { stopRepeat?.invoke(); stopRepeat = null; caps = !caps }
            BACKSPACE -> {
                stopRepeat?.invoke(); stopRepeat = null  // A release also ends a running repeat.
                if (down) {
                    target.backspace()
                    // One delete at once, then repeatBackspace deletes again after 450 ms and
                    // every 50 ms after that until cancelled.
                    stopRepeat = timer.after(450L, ::repeatBackspace)
                }
            }
            SPACE -> if (down) { stopRepeat?.invoke(); stopRepeat = null; target.type(" ") }
            ENTER -> if (down) { stopRepeat?.invoke(); stopRepeat = null; target.enter() }
            else -> {
                if (!down) return
                stopRepeat?.invoke(); stopRepeat = null
                // Codes outside the layout map, including arrows, type nothing but have already
                // ended the repeat.
                val key = keys[code] ?: return
                // A shifted form from the layout wins. For letters, caps and shift cancel out:
                // caps on plus shift types lowercase.
                val shifted = shifts.isNotEmpty()
                target.type(
                    if (shifted && key.shifted != null) key.shifted
                    else if (key.label[0].isLetter() && (caps xor shifted)) key.label.uppercase()
                    else key.label
                )
            }
        }
    }

    private fun repeatBackspace() {
        target.backspace()
        // Replaces the hook on every tick so stopRepeat always cancels the pending tick, not one
        // that already ran.
        stopRepeat = timer.after(50L, ::repeatBackspace)
    }

    private companion object {
        const val LEFT_SHIFT = 42
        const val RIGHT_SHIFT = 54
        const val CAPS = 58
        const val BACKSPACE = 14
        const val SPACE = 57
        const val ENTER = 28
        val ARROWS = setOf(103, 105, 106, 108)
    }
}
