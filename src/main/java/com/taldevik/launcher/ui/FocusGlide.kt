package com.taldevik.launcher.ui

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates

class FocusGlide(view: View?) {

    /** The view this glide is bound to, or null until the first [accepts]
     *  adopts one. */
    var view: View? = view
        private set

    /** True when the glide was constructed without a view. Only a view adopted
     *  in that case may later be replaced. */
    private val deferredWindow: Boolean = view == null

    /** The focus-source stack: the last entry (`lastOrNull`) is the current
     *  source. [release] removes the entry from anywhere in the stack. */
    val hot: SnapshotStateList<GlideSource> = mutableStateListOf()

    /** Bumped when the current source moves. */
    var moves: Int by mutableIntStateOf(0)

    /** Whether the glide is hidden. */
    var hidden: Boolean by mutableStateOf(false)

    /** Coordinate space in which source bounds are resolved. */
    var host: LayoutCoordinates? = null

    val current: GlideSource? get() = hot.lastOrNull()

    /**
     * Binds the glide to a view: with no view yet, [view] is adopted; a view
     * adopted that way is replaced by another one while [host] is missing or
     * detached. Returns whether [view] drives this glide.
     */
    fun accepts(view: View): Boolean {
        val cur = this.view
        if (cur == null) {
            this.view = view
        } else if (
            deferredWindow && cur !== view &&
            host?.isAttached != true
        ) {
            this.view = view
        }
        // Identity check: once bound, every other view gets false.
        return this.view === view
    }

    fun claim(s: GlideSource) {
        // Remove-then-add moves the source to the top without ever duplicating it.
        hot.remove(s); hot.add(s)
    }

    fun release(s: GlideSource) {
        hot.remove(s)
    }

    /** Counts a move only when [s] is the current source. */
    fun moved(s: GlideSource) {
        // Moves reported by sources below the top are ignored.
        if (hot.lastOrNull() === s) moves++
    }

    /** The source's bounds in [host]'s coordinate space, or null when either
     *  side is missing or detached, the source is in another window (a popup menu's items),
     *  or the box is narrower or lower than one pixel. */
    fun boundsOf(s: GlideSource): Rect? {
        val h = host ?: return null
        val c = s.coords ?: return null
        if (!h.isAttached || !c.isAttached) return null
        if (h.findRootCoordinates() !== c.findRootCoordinates()) return null
        // With clipping, a source scrolled fully out of view gives an empty box and therefore
        // null.
        val rect = h.localBoundingBoxOf(c, clipBounds = true)
        return rect.takeIf { !(it.width < 1f) && !(it.height < 1f) }
    }
}
