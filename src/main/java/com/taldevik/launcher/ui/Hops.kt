package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Where a hop started: the [rail] and [surface] ("sheet" for a game sheet) with its [tab], the
 * [control] that was pressed and its [bounds] in the root, the [caption] of the way back, the
 * [page] that was opened and the rail entry [dest] it belongs to.
 */
data class HopOrigin(
    val rail: String,
    val surface: String,
    val tab: String?,
    val control: String,
    val bounds: Rect,
    val caption: String,
    val page: String,
    val dest: String,
)

/**
 * Hops: jumps from a control on one page to another page, remembered so Back returns to the
 * control that started it.
 */
object Hops {
    /** The hop that led to the page shown now. */
    var origin: HopOrigin? by mutableStateOf(null)

    /** A hop being returned from: its surface puts focus back on [HopOrigin.control]. */
    var restore: HopOrigin? by mutableStateOf(null)

    /** The hop whose card is flying to its page. */
    var sinking: HopOrigin? by mutableStateOf(null)

    /** A rail entry highlighted ahead of the selection while a hop lands on it. */
    var railPreview: String? by mutableStateOf(null)

    /** Set while a hop is switching pages. */
    var linking: Boolean by mutableStateOf(false)

    /** Bounds in the root of each rail entry and of each hop source, by id. */
    val railBounds: MutableMap<String, Rect> = HashMap()
    val sources: MutableMap<String, Rect> = HashMap()

    /** Bumped each time a hop lands on a rail entry. */
    val railLanded: SnapshotStateMap<String, Int> = mutableStateMapOf()

    /** Screen density, for the flights. */
    var density: Float = 1f

    /** Starts a hop from [from] and runs [open], which shows the page. */
    fun go(from: HopOrigin, open: () -> Unit) {
        linking = true
        origin = from
        sinking = from
        railPreview = from.dest
        try {
            open()
        } finally {
            railLanded[from.dest] = (railLanded[from.dest] ?: 0) + 1
            railPreview = null
            linking = false
        }
    }

    /**
     * Returns along the current hop: [leave] closes the page and focus goes back to the origin's
     * control. False when no hop is active (nothing is done then).
     */
    fun back(leave: () -> Unit): Boolean {
        val from = origin ?: return false
        origin = null
        sinking = null
        restore = from
        leave()
        return true
    }

    /** Forgets the hop once the page or rail entry [shown] is not the one it opened. */
    fun forget(shown: String) {
        val from = origin ?: return
        if (from.page != shown && from.dest != shown) {
            origin = null
            sinking = null
        }
    }
}

/** Records this element's bounds as the hop source [id]. */
fun Modifier.hopSource(id: String): Modifier = onGloballyPositioned { Hops.sources[id] = it.boundsInRoot() }
