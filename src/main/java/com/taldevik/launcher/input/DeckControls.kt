package com.taldevik.launcher.input

import com.taldevik.launcher.session.SessionState

/**
 * The controls only a Steam Deck has (back paddles, trackpads and their clicks), driven by the
 * touch controls. Every source's values are merged and written to player one's pad.
 */
object DeckControls {
    private var router: InputRouter? = null
    private val sources = LinkedHashSet<Source>()

    fun setRouter(router: InputRouter?) {
        this.router = router
    }

    /** The input profile changed: whatever the sources held is released. */
    fun refresh() {
        synchronized(this) { sources.toList() }.forEach { it.release() }
    }

    /** A new source for a control of [role]; [touch] marks one driven by a finger. */
    fun source(role: InputRole, touch: Boolean): Source = Source(role, touch).also { synchronized(this) { sources += it } }

    class Source internal constructor(val role: InputRole, val touch: Boolean) {
        /** Per control: x, y and whether it is touched (1) or not (0). */
        internal val values = HashMap<InputControl, FloatArray>()

        /** Sets [control] (null releases what this source held) to [x], [y]. */
        fun native(control: InputControl?, x: Float, y: Float, touching: Boolean) {
            synchronized(DeckControls) {
                values.clear()
                if (control != null) values[control] = floatArrayOf(x, y, if (touching || x != 0f || y != 0f) 1f else 0f)
            }
            push()
        }

        fun release() {
            val had = synchronized(DeckControls) { values.isNotEmpty().also { values.clear() } }
            if (had) push()
        }

        fun close() {
            release()
            synchronized(DeckControls) { sources -= this }
        }
    }

    private fun push() {
        val merged = HashMap<InputControl, FloatArray>()
        synchronized(this) {
            sources.forEach { source ->
                source.values.forEach { (control, v) ->
                    val have = merged[control]
                    // The stronger press, or the touched pad, wins.
                    if (have == null || v[2] > have[2] || kotlin.math.abs(v[0]) > kotlin.math.abs(have[0])) merged[control] = v
                }
            }
        }
        SessionState.padBridge?.writeDeck(merged)
    }
}
