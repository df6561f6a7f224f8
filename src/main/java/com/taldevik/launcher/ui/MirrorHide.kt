/*
 * Each mode pairs a stored id with a label, and the modes cycle in declaration order.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/** How the Deck screen hides itself while mirroring. */
enum class MirrorHide(val id: String, @StringRes val label: Int) {
    OFF("off", R.string.bottom_mirror_hide_off),
    BLACK("black", R.string.bottom_mirror_hide_black),
    DIM("dim", R.string.bottom_mirror_hide_dim);

    /**
     * Wraps around, so DIM.next() gives OFF because (2 + 1) % 3 is 0.
     */
    fun next(): MirrorHide = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unmatched id falls back to OFF.
         */
        fun from(id: String?): MirrorHide = entries.firstOrNull { it.id == id } ?: OFF
    }
}
