package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

/** Drawer page order (by default VR right after MORE) and which pages are hidden, live
 *  and persisted via SessionPrefs. */
internal object DrawerPages {
    /**
     * VR is removed before MORE's index is taken, so the shift caused by the removal is already
     * accounted for.
     */
    private val defaultOrder = SessionDrawerPage.entries.toMutableList().apply {
        remove(SessionDrawerPage.VR)
        add(indexOf(SessionDrawerPage.MORE) + 1, SessionDrawerPage.VR)
    }.toList()

    var order by mutableStateOf(defaultOrder)
        private set
    var hidden by mutableStateOf<Set<SessionDrawerPage>>(emptySet())
        private set

    var heldFrom: List<SessionDrawerPage>? = null

    /** Session and More can't be hidden. */
    fun hideable(page: SessionDrawerPage) = page != SessionDrawerPage.SESSION && page != SessionDrawerPage.MORE

    fun load(context: Context) {
        order = arrange(SessionPrefs.drawerPageOrder(context))
        // Unknown names and the unhideable SESSION and MORE are dropped even if saved as hidden.
        hidden = SessionPrefs.drawerPageHidden(context).mapNotNull { name ->
            SessionDrawerPage.entries.firstOrNull { it.name == name }
        }.filter(::hideable).toSet()
    }

    /**
     * Applies a saved order to the current enum. Unknown names drop, and entries missing
     * from the saved order are inserted after their nearest earlier *surviving* neighbour
     * (or at the front). Empty arranges to the default order.
     */
    fun arrange(saved: List<String>): List<SessionDrawerPage> {
        if (saved.isEmpty()) return defaultOrder
        val all = SessionDrawerPage.entries
        val merged = saved
            .mapNotNull { name -> all.firstOrNull { it.name == name } }
            .distinct()
            .toMutableList()
        // With entries A, B, C, D and saved [C, A], B goes after A to give [C, A, B], then D goes
        // after C to give [C, D, A, B].
        for (page in all.filter { it !in merged }) {
            val anchor = all.subList(0, all.indexOf(page)).lastOrNull { it in merged }
            val slot = anchor?.let { merged.indexOf(it) + 1 } ?: 0
            merged.add(slot, page)
        }
        return merged
    }

    /** Updates the hidden pages and persists them unless a drawer preview is active. */
    fun setHidden(context: Context, page: SessionDrawerPage, hide: Boolean) {
        hidden = if (hide && hideable(page)) hidden + page else hidden - page
        if (DevPreview.drawer == null) SessionPrefs.setDrawerPageHidden(context, hidden.map { it.name }.toSet())
    }

    /** Replaces exactly [placed]'s slots with those pages in [placed]'s order, leaving the
     *  rest where they are. */
    fun rearrange(context: Context, placed: List<SessionDrawerPage>) {
        // An empty list, or one naming a page not in the order, leaves everything untouched. For
        // [A, B, C, D] with placed [C, A], the result is [C, B, A, D].
        if (placed.isEmpty() || !order.containsAll(placed)) return
        val incoming = placed.iterator()
        order = order.map { if (it in placed) incoming.next() else it }
        if (DevPreview.drawer == null) SessionPrefs.setDrawerPageOrder(context, order.map { it.name })
    }

    fun reset(context: Context) {
        order = defaultOrder
        hidden = emptySet()
        // In preview the in-memory reset still happens, and only persistence is skipped.
        if (DevPreview.drawer != null) return
        SessionPrefs.setDrawerPageOrder(context, order.map { it.name })
        SessionPrefs.setDrawerPageHidden(context, emptySet())
    }

    val isDefault get() = order == defaultOrder && hidden.isEmpty()
}
