package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.session.SessionPrefs

/** Which sidebar items the UI owns, in what order, which live under the MORE icon, and which are
 *  hidden, persisted across runs.
 *
 *  A listed tab is in the rail, under MORE, or hidden. */
object NavTabs {
    /**
     * Not a tab key; bar() only ever appends it as the rail's last item.
     */
    const val MORE = "more"

    /** Every tab key, in default order. MORE isn't one of them. */
    val ALL = listOf(
        "steam", "desktop", "games", "downloads", "setup", "updates",
        "stores", "soundtracks", "components", "storage", "sync",
        "decky", "boot-movies", "android-apps", "agent",
    )

    /** Tabs a fresh install puts under MORE, and tabs it hides. */
    val DEFAULT_SHELVED = setOf("stores", "soundtracks", "components", "storage", "sync", "decky", "boot-movies", "agent")
    val DEFAULT_HIDDEN = setOf("android-apps", "agent")

    /** Tabs shelved on load when a saved order exists but doesn't contain them. */
    private val SHELVED_WHEN_NEW = setOf("storage", "sync", "decky", "boot-movies", "agent")

    /** The bar order written once when migrating from the legacy tab switches. */
    private val OLD_ORDER = listOf(
        "steam", "games", "soundtracks", "stores", "downloads", "desktop",
        "agent", "components", "android-apps", "storage", "sync", "setup", "updates",
    )

    /** The shelved set written once when migrating from the legacy tab switches. */
    private val OLD_SHELVED = setOf("soundtracks", "agent", "storage", "sync")

    var order by mutableStateOf(ALL)
        private set

    var shelved by mutableStateOf(emptySet<String>())
        private set
    var hidden by mutableStateOf(emptySet<String>())
        private set

    fun load(context: Context) {
        migrate(context)
        val saved = SessionPrefs.navTabOrder(context)
        order = arrange(saved)
        // Intersecting with ALL drops keys no longer known. New tabs go under MORE only when
        // upgrading, never on a fresh install.
        shelved = (SessionPrefs.navTabShelved(context) ?: DEFAULT_SHELVED).intersect(ALL.toSet()) +
            // An empty saved order is a fresh install. Otherwise shelve the tabs the saved order
            // doesn't know about.
            if (saved.isEmpty()) emptySet() else SHELVED_WHEN_NEW - saved.toSet()
        // "setup" can't be hidden, so it is removed even if a saved set holds it.
        hidden = ((SessionPrefs.navTabHidden(context) ?: DEFAULT_HIDDEN).intersect(ALL.toSet()) - "setup")
    }

    /** Back to the out-of-the-box set. */
    fun reset(context: Context) {
        order = ALL
        shelved = DEFAULT_SHELVED
        hidden = DEFAULT_HIDDEN
        SessionPrefs.setNavTabOrder(context, order)
        SessionPrefs.setNavTabShelved(context, shelved)
        SessionPrefs.setNavTabHidden(context, hidden)
    }

    /** Whether the layout is exactly what's shipped. */
    fun isDefault(): Boolean = order == ALL && shelved == DEFAULT_SHELVED && hidden == DEFAULT_HIDDEN

    /** Converts the legacy per-tab switches into the saved layout once, then records layout
     *  version 2. */
    private fun migrate(context: Context) {
        // Runs at most once; the version recorded below stops every later run.
        if (SessionPrefs.navTabLayoutVersion(context) >= 2) return
        val old = SessionPrefs.legacyTabSwitches(context)
        if (old.touched) {
            // Values already saved win over the legacy layout.
            if (SessionPrefs.navTabOrder(context).isEmpty()) SessionPrefs.setNavTabOrder(context, OLD_ORDER)
            if (SessionPrefs.navTabShelved(context) == null) SessionPrefs.setNavTabShelved(context, OLD_SHELVED)
            val hide = (SessionPrefs.navTabHidden(context) ?: emptySet()).toMutableSet()
            if (!old.stores) hide += setOf("stores", "downloads")
            if (!old.soundtracks) hide += "soundtracks"
            if (!old.agent) hide += "agent"
            // The apps tab stays visible only when the home screen is enabled and set as default.
            if (!(HomeApp.isHomeScreenEnabled(context) && HomeApp.isDefault(context))) hide += "android-apps"
            SessionPrefs.setNavTabHidden(context, hide)
        }
        // The version is recorded even when no legacy switch was touched, so untouched installs
        // also skip this later.
        SessionPrefs.finishTabSwitchMigration(context, 2)
    }

    /** Drops unknown and duplicate keys and slots each missing tab right behind the nearest tab
     *  before it in [ALL] that is present, or at the front if there is none. */
    fun arrange(saved: List<String>): List<String> {
        val kept = saved.filter { it in ALL }.distinct()
        val missing = ALL.filter { it !in kept }
        val result = kept.toMutableList()
        for (key in missing) {
            // With saved ["games","steam"], "desktop" lands after "steam" and "downloads" after
            // "games". An empty list rebuilds ALL in order.
            val earlier = ALL.subList(0, ALL.indexOf(key)).lastOrNull { it in result }
            result.add(if (earlier == null) 0 else result.indexOf(earlier) + 1, key)
        }
        return result
    }

    fun available(s: FrontEndState, key: String): Boolean = when (key) {
        "agent" -> AgentHost.available
        else -> true
    }

    /** Hides or shows the Android apps tab when the home-app selection changes. */
    fun syncHomeApps(context: Context, homeSelected: Boolean) {
        val saw = SessionPrefs.appsTabHomeSeen(context)
        SessionPrefs.setAppsTabHomeSeen(context, homeSelected)
        // Nothing changes if the selection is the same as last seen. The first sighting with no
        // home app selected also changes nothing.
        if (saw == homeSelected || (saw == null && !homeSelected)) return

        setHidden(context, "android-apps", !homeSelected)
    }

    fun hideable(key: String): Boolean = key != "setup"

    fun place(s: FrontEndState, key: String): TabPlace = when {
        // Hidden takes precedence over shelved, so a tab in both sets is hidden.
        key in hidden -> TabPlace.HIDDEN
        key in shelved -> TabPlace.MORE
        else -> TabPlace.BAR
    }

    /** Every tab available on this device, in the saved arrangement. */
    fun listed(s: FrontEndState): List<String> = order.filter { available(s, it) }

    fun more(s: FrontEndState): List<String> = listed(s).filter { place(s, it) == TabPlace.MORE }

    /** What the rail draws: the tabs on it, then the MORE entry closing it out. */
    fun bar(s: FrontEndState): List<String> = listed(s).filter { place(s, it) == TabPlace.BAR } + MORE

    /** Hidden means neither bar nor menu. Tabs that aren't hideable are only ever shown. */
    fun setHidden(context: Context, key: String, hide: Boolean) {
        // A key that isn't hideable is always taken out of hidden.
        hidden = if (hide && hideable(key)) hidden + key else hidden - key
        SessionPrefs.setNavTabHidden(context, hidden)
    }

    /** Takes the bar and MORE views in final order and writes them back into the slots those tabs
     *  held in [order]. Does nothing unless the two views together hold exactly the listed tabs. */
    fun rearrange(context: Context, s: FrontEndState, bar: List<String>, more: List<String>) {
        val edited = bar + more
        // Sets are compared, so the order of the two views doesn't matter here. Only their
        // membership has to match listed().
        if (edited.toSet() != listed(s).toSet()) return
        val iter = edited.iterator()
        // Tabs left out of the edit, such as unavailable ones, keep their slots. Edited tabs
        // refill the remaining slots in sequence. With order [a,x,b,c], x unavailable and edit
        // [c,a,b], the result is [c,x,a,b].
        order = order.map { if (it in edited) iter.next() else it }
        // Only the edited tabs get their MORE membership rewritten. Other tabs keep theirs.
        shelved = (shelved - edited.toSet()) + more
        SessionPrefs.setNavTabOrder(context, order)
        SessionPrefs.setNavTabShelved(context, shelved)
    }
}
