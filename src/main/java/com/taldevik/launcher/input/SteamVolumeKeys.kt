package com.taldevik.launcher.input

import android.media.AudioManager
import android.view.KeyEvent

/** The phone's volume keys while a Steam session is in front: they set the music volume. */
object SteamVolumeKeys {
    /**
     * Handles a volume key: each press (and repeat) calls [adjust] with an
     * [AudioManager] ADJUST_ direction. Returns false, leaving the key to the system, when the
     * volume cannot be changed ([adjustable] false).
     */
    fun dispatch(event: KeyEvent, adjustable: Boolean, adjust: (Int) -> Unit): Boolean {
        if (!adjustable) return false
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            KeyEvent.KEYCODE_VOLUME_MUTE -> AudioManager.ADJUST_TOGGLE_MUTE
            else -> return false
        }
        // Mute toggles once per press; the other keys also step on repeats.
        if (event.action == KeyEvent.ACTION_DOWN &&
            (event.repeatCount == 0 || direction != AudioManager.ADJUST_TOGGLE_MUTE)
        ) adjust(direction)
        return true
    }
}
