/*
 * Lists the quick access layout choices, each with a stored id, a label, an icon and a horizontal
 * alignment of -1, 0 or 1. The chosen layout is held in observable Compose state backed by
 * SessionPrefs. The first read loads the stored id and caches it, and later changes go through
 * choose, so memory and storage agree.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlignHorizontalCenter
import androidx.compose.material.icons.outlined.AlignHorizontalLeft
import androidx.compose.material.icons.outlined.AlignHorizontalRight
import androidx.compose.material.icons.outlined.VerticalSplit
import androidx.compose.material.icons.outlined.WidthFull
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

enum class QamFit(val id: String, @StringRes val label: Int, val icon: ImageVector, val align: Int) {
    FULL("full", R.string.bottom_qam_layout_full, Icons.Outlined.WidthFull, 0),
    LEFT("left", R.string.bottom_qam_layout_left, Icons.Outlined.AlignHorizontalLeft, -1),
    CENTER("center", R.string.bottom_qam_layout_center, Icons.Outlined.AlignHorizontalCenter, 0),
    RIGHT("right", R.string.bottom_qam_layout_right, Icons.Outlined.AlignHorizontalRight, 1),
    SPLIT("split", R.string.bottom_qam_layout_split, Icons.Outlined.VerticalSplit, 0);

    /**
     * Cycles in declaration order, so SPLIT wraps back to FULL.
     */
    val next: QamFit get() = entries[(ordinal + 1) % entries.size]

    companion object {
        private val state = mutableStateOf<QamFit?>(null)
        /**
         * A null or unknown id falls back to FULL.
         */
        fun from(id: String?) = entries.firstOrNull { it.id == id } ?: FULL
        /**
         * Reads preferences only while the cache is empty; later calls return the cached value.
         */
        fun current(context: Context): QamFit =
            state.value ?: from(SessionPrefs.quickAccessLayout(context)).also { state.value = it }
        fun choose(context: Context, fit: QamFit) {
            state.value = fit
            SessionPrefs.setQuickAccessLayout(context, fit.id)
        }
    }
}
