package com.taldevik.launcher.input

/**
 * Tracks which sources hold each native keycode as a bitmask, so overlapping sources can't
 * release each other's keys. A key is pressed when the first source holds it and released when
 * the last source lets go.
 */
class HeldInput(private val emit: (code: Int, down: Boolean) -> Unit) {
    /**
     * One slot per native keycode; codes of 768 or more are dropped by set().
     */
    private val owners = IntArray(768)
    private val ordered = arrayOfNulls<((Int, Boolean) -> Unit)?>(768)

    @Synchronized
    fun set(
        source: Int,
        code: Int,
        down: Boolean,
        orderedEmit: ((Int, Boolean) -> Unit)? = null,
    ) {
        if (code < 0 || code >= owners.size) return
        val previous = owners[code]
        // Each source is expected to be its own bit, so pressing or releasing only touches that
        // source's ownership.
        val next = if (down) previous or source else previous and source.inv()
        owners[code] = next
        // Only the change between no owner and some owner emits; a second holder or an early
        // release stays silent.
        if ((previous == 0) == (next == 0)) return
        if (next != 0) {
            // The emitter chosen at press time also does the release, even when release() calls
            // set() without one.
            ordered[code] = orderedEmit
            orderedEmit?.invoke(code, true) ?: emit(code, true)
        } else {
            val release = ordered[code]
            ordered[code] = null
            release?.invoke(code, false) ?: emit(code, false)
        }
    }

    @Synchronized
    fun release(source: Int) {
        for (code in owners.indices) {
            if (owners[code] and source != 0) set(source, code, false)
        }
    }

    @Synchronized
    fun clear() {
        for (code in owners.indices) {
            if (owners[code] != 0) {
                // Drops every owner at once and releases each held key once.
                owners[code] = 0
                val release = ordered[code]
                ordered[code] = null
                release?.invoke(code, false) ?: emit(code, false)
            }
        }
    }
}
