package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

/** Focus bookkeeping for drawer pages: a FocusRequester per key, the last focused key
 *  per page ([last]), and section keys per page in the order they were tracked. */
internal class DrawerFocus {
    /** Key of the currently focused node, or null. */
    var focused: String? by mutableStateOf(null)
        private set
    /**
     * Requesters are created lazily and never removed, so each key keeps one FocusRequester for
     * this object's lifetime.
     */
    private val requesters = HashMap<String, FocusRequester>()
    private val last = mutableMapOf<SessionDrawerPage, String>()
    private val sectionOrder = mutableMapOf<SessionDrawerPage, LinkedHashSet<String>>()

    private fun requester(key: String): FocusRequester = requesters.getOrPut(key, ::FocusRequester)

    /** Section keys of [page] in the order they were tracked. */
    fun sections(page: SessionDrawerPage): List<String> = sectionOrder[page]?.toList().orEmpty()

    /** Attaches the FocusRequester for [key] and records focus changes into [focused] and
     *  the page's remembered target; keys starting with "section-" are also recorded in order. */
    fun track(page: SessionDrawerPage, key: String): Modifier {
        // The LinkedHashSet keeps first-tracked order, so tracking the same key again neither
        // duplicates nor reorders it.
        if (key.startsWith("section-"))
            sectionOrder.getOrPut(page, ::LinkedHashSet).add(key)
        // Losing focus clears [focused] only if it still names this key, so a newer focus isn't
        // wiped, and [last] keeps the key.
        return Modifier.focusRequester(requester(key)).onFocusChanged { f ->
            if (f.isFocused) { last[page] = key; focused = key } else if (focused == key) focused = null
        }
    }

    /**
     * This is null until a key of this page gains focus, or after forget.
     */
    fun target(page: SessionDrawerPage): String? = last[page]

    /** Requests focus on [key]; a throw (e.g. when [key] isn't composed) is returned as a failure. */
    fun request(key: String): Result<Unit> = try {
        requester(key).requestFocus()
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }

    /** Forgets the remembered target of [page]. */
    fun forget(page: SessionDrawerPage) { last.remove(page) }
}
