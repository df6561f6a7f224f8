package com.taldevik.launcher.input

import android.view.MotionEvent

class GestureTouchStreamGate {
    enum class Source { SURFACE, SCREEN_KEYS, ON_SCREEN_CONTROLS }

    private var owner: Source? = null

    // The source that sees ACTION_DOWN first owns the touch stream until ACTION_UP or ACTION_CANCEL;
    // other sources are rejected meanwhile.
    fun accepts(source: Source, event: MotionEvent): Boolean {
        // Only ACTION_DOWN claims the stream, so a source joining mid-gesture with no owner is
        // rejected.
        if (owner == null && event.actionMasked == MotionEvent.ACTION_DOWN) owner = source
        val accepted = owner == source
        if (accepted && event.actionMasked.let { it == MotionEvent.ACTION_UP || it == MotionEvent.ACTION_CANCEL }) {
            owner = null
        }
        return accepted
    }

    /**
     * Clears ownership when a stream ends without UP or CANCEL reaching the owner.
     */
    fun reset() { owner = null }
}
