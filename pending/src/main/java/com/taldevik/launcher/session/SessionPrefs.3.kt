package com.taldevik.launcher.session

import android.content.Context

object SessionPrefs {

    private const val KEY_LIBRARY_SHOW_UNINSTALLED = "libraryShowUninstalled"

    private val LEGACY_STORES_TAB_ORDER: List<String>
    val STORES_SORTS: List<String>
    val STORES_VIEWS: List<String>
    private val DEFAULT_STORAGE_VALUES: Set<String>

    fun setLibraryShowUninstalled(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(KEY_LIBRARY_SHOW_UNINSTALLED, show).apply()
    }

    fun libraryFavorites(context: Context): Set<String> =
        prefs(context).getStringSet("libraryFavorites", null)?.toSet() ?: emptySet()

    fun setLibraryFavorites(context: Context, keys: Set<String>) {
        // A copy is stored, so later changes to the caller's set are not carried in.
        prefs(context).edit().putStringSet("libraryFavorites", keys.toSet()).apply()
    }

    /** Has the user explicitly arranged the Stores tabs in the editor? */
    fun storesTabOrderCustomized(context: Context): Boolean =
        prefs(context).getBoolean("storesTabOrderCustomized", false)

    fun setStoresTabOrderCustomized(context: Context, customized: Boolean) {
        prefs(context).edit().putBoolean("storesTabOrderCustomized", customized).apply()
    }

    /**
     * The Stores tab display order — a comma-separated store-key order
     * list (empty ⇒ default order).
     */
    fun storesTabOrder(context: Context): List<String> =
        idList(prefs(context).getString("storesTabOrder", null))

    /**
     * Persist a Stores editor save. The hidden set is always written; the order is
     * written only once the tabs count as customised (`arranged` marks them so).
     */
    fun saveStoresTabs(
        context: Context, order: List<String>, hidden: Set<String>, arranged: Boolean,
    ) {
        // This must run before the check on the next line, so a save that marks the tabs arranged
        // also writes its order in the same call.
        if (arranged) setStoresTabOrderCustomized(context, true)
        // An unarranged save writes its order only if an earlier save already marked the tabs
        // customised; otherwise the stored order stays as it was.
        if (storesTabOrderCustomized(context)) setStoresTabOrder(context, order)
        setStoresTabHidden(context, hidden)
    }

    /**
     * Drop a stored order that equals the legacy or the given default order; any
     * other stored order is marked as customised.
     */
    fun settleStoresTabOrder(context: Context, defaults: List<String>) {
        // Once the tabs are customised, a stored order is kept even if it matches a default.
        if (storesTabOrderCustomized(context)) return
        val order = storesTabOrder(context)
        if (order.isEmpty()) return
        // The match is exact, element by element and in sequence. The same keys in another order
        // count as customised.
        val obsolete = order == LEGACY_STORES_TAB_ORDER || order == defaults
        // Removing the order makes storesTabOrder return an empty list, which means the default
        // order.
        if (obsolete) prefs(context).edit().remove("storesTabOrder").apply()
        else setStoresTabOrderCustomized(context, true)
    }

    fun setStoresTabOrder(context: Context, order: List<String>) {
        prefs(context).edit()
            .putString("storesTabOrder", order.joinToString(","))
            .apply()
    }

    /**
     * Saved placements on the Library pager, or null when none are stored.
     * Recorded as comma-separated `key=value` pairs.
     */
    fun libraryTabPlaces(context: Context): List<Pair<String, String>>? {
        val raw = prefs(context).getString("libraryTabPlaces", null) ?: return null
        return raw.split(',').mapNotNull { entry ->
            val parts = entry.split('=', limit = 2)
            // Entries without '=' or with an empty key are skipped. The limit of 2 lets the value
            // keep any further '='. Neither key nor value may contain ',', because that splits the
            // entry.
            if (parts.size != 2 || parts[0].isEmpty()) return@mapNotNull null
            parts[0] to parts[1]
        }
    }

    /** Write placements (key → value) from a Library layout editor save. */
    fun setLibraryTabPlaces(context: Context, places: List<Pair<String, String>>) {
        prefs(context).edit()
            .putString("libraryTabPlaces", places.joinToString(",") { it.first + "=" + it.second })
            .apply()
    }

    /** Library pager keys the user hid in the layout editor. */
    fun libraryTabsHidden(context: Context): Set<String> =
        idList(prefs(context).getString("libraryTabsHidden", null)).toSet()

    fun setLibraryTabsHidden(context: Context, hidden: Set<String>) {
        prefs(context).edit()
            .putString("libraryTabsHidden", hidden.joinToString(","))
            .apply()
    }

    /** Stores catalogues hidden from the top-level strip in the editor. */
    fun storesTabHidden(context: Context): Set<String> =
        idList(prefs(context).getString("storesTabHidden", null)).toSet()

    fun setStoresTabHidden(context: Context, hidden: Set<String>) {
        prefs(context).edit()
            .putString("storesTabHidden", hidden.joinToString(","))
            .apply()
    }

    /**
     * The nav pill layout: custom display order (comma-separated ids; empty ⇒ default).
     */
    fun navTabOrder(context: Context): List<String> =
        idList(prefs(context).getString("navTabOrder", null))

    fun setNavTabOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString("navTabOrder", order.joinToString(",")).apply()
    }

    /** Shelved pill ids, or null when none recorded. */
    fun navTabShelved(context: Context): Set<String>? {
        // A stored empty string yields an empty set, not null. Null means the key was never
        // written.
        val raw = prefs(context).getString("navTabShelved", null) ?: return null
        return idList(raw).toSet()
    }

    fun setNavTabShelved(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("navTabShelved", keys.joinToString(",")).apply()
    }

    /** Hidden pill ids, or null when none is recorded. */
    fun navTabHidden(context: Context): Set<String>? {
        val raw = prefs(context).getString("navTabHidden", null) ?: return null
        return idList(raw).toSet()
    }

    /** Stored tab layout version; 0 when none is stored. */
    fun navTabLayoutVersion(context: Context): Int =
        prefs(context).getInt("navTabLayout", 0)

    /**
     * The retired per-tab switches' raw state. "touched" tells whether any of the
     * tab layout or switch keys has ever been stored.
     */
    class LegacyTabSwitches(
        val touched: Boolean,
        val stores: Boolean,
        val soundtracks: Boolean,
        val agent: Boolean,
    )

    fun legacyTabSwitches(context: Context): LegacyTabSwitches {
        val p = prefs(context)
        return LegacyTabSwitches(
            touched = listOf("navTabOrder", "navTabShelved", "navTabHidden",
                "gameStoresEnabled", "soundtracksEnabled", "agentTab").any { p.contains(it) },
            stores = p.getBoolean("gameStoresEnabled", true),
            soundtracks = p.getBoolean("soundtracksEnabled", true),
            agent = p.getBoolean("agentTab", false) &&
                p.getBoolean("developerTools", true),
        )
    }

    /**
     * Retire the per-tab switches: clear the tab keys, stamp the layout version,
     * and grant Developer Tools to any prior agent-switch-on user, in one edit.
     */
    fun finishTabSwitchMigration(context: Context, version: Int) {
        val p = prefs(context)
        // This is read before the edit, because the same edit removes "agentTab".
        val wasEnabled = p.getBoolean("agentTab", false)
        // All changes go into one editor and one apply(), so they are applied together.
        p.edit().apply {
            // Only when the master toggle hasn't been made explicit.
            if (!p.contains("developerTools") && wasEnabled) {
                putBoolean("developerTools", true)
            }
            // Only the switch keys are removed here. The nav order, shelved and hidden keys are
            // left in place.
            remove("gameStoresEnabled")
            remove("soundtracksEnabled")
            remove("agentTab")
            putInt("navTabLayout", version)
            apply()
        }
    }

    /** Settings drawer page order/visibility keys. */
    fun drawerPageOrder(context: Context): List<String> =
        idList(prefs(context).getString("drawerPageOrder", null))

    fun setDrawerPageOrder(context: Context, order: List<String>) {
        prefs(context).edit().putString("drawerPageOrder", order.joinToString(",")).apply()
    }

    fun drawerPageHidden(context: Context): Set<String> =
        idList(prefs(context).getString("drawerPageHidden", null)).toSet()

    fun setDrawerPageHidden(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("drawerPageHidden", keys.joinToString(",")).apply()
    }

    /** Drawer section expanded states keyed by section key; absent key = default. */
    fun drawerSections(context: Context): Map<String, Boolean> =
        idList(prefs(context).getString("drawerSections", null)).mapNotNull {
            // The split uses the last '=', so a key may itself contain '='. For example, "a=b=1"
            // gives key "a=b" set to true. Requiring i > 0 drops entries with no '=' or an empty
            // key.
            val cut = it.lastIndexOf('=').takeIf { i -> i > 0 } ?: return@mapNotNull null
            // Only "1" reads as expanded. Any other value, including an empty one, reads as
            // collapsed.
            it.substring(0, cut) to (it.substring(cut + 1) == "1")
        }.toMap()

    fun setDrawerSections(context: Context, sections: Map<String, Boolean>) {
        prefs(context).edit().putString(
            "drawerSections",
            sections.entries.filter { ',' !in it.key } // keys are comma-joined
                .joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" }
        ).apply()
    }

    fun setNavTabHidden(context: Context, keys: Set<String>) {
        prefs(context).edit().putString("navTabHidden", keys.joinToString(",")).apply()
    }

    /** Whether the Apps tab home has been seen, or null when never recorded. */
    fun appsTabHomeSeen(context: Context): Boolean? {
        val p = prefs(context)
        // The contains() check separates "never recorded" (null) from a stored false.
        if (!p.contains("appsTabHomeSeen")) return null
        return p.getBoolean("appsTabHomeSeen", false)
    }

    fun setAppsTabHomeSeen(context: Context, seen: Boolean) {
        prefs(context).edit().putBoolean("appsTabHomeSeen", seen).apply()
    }

    /**
     * Null or blank input gives an empty list. Entries are trimmed and empty ones dropped, so " a,
     * ,b" becomes [a, b].
     */
    private fun idList(raw: String?): List<String> =
        (raw ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // -- Game Essentials / Stores install behaviour --------------------------

    /** Install directory for store installs; "" when none is set. */
    fun storesInstallTarget(context: Context): String =
        prefs(context).getString("storesInstallTarget", "") ?: ""

    fun setStoresInstallTarget(context: Context, path: String) {
        prefs(context).edit().putString("storesInstallTarget", path).apply()
    }

    /** Language code for store installs; "" when none is set. */
    fun storesInstallLanguage(context: Context): String =
        prefs(context).getString("storesInstallLanguage", "") ?: ""

    fun setStoresInstallLanguage(context: Context, code: String) {
        prefs(context).edit().putString("storesInstallLanguage", code).apply()
    }

    // -- Game Essentials / default storage target ----------------------------

    /** The default storage choice; unknown values fall back to "ask". */
    fun defaultStorage(context: Context): String {
        val v = prefs(context).getString("defaultStorage", "ask") ?: "ask"
        // Reads are checked as well as writes, so a stored value outside DEFAULT_STORAGE_VALUES
        // still comes back as "ask".
        return if (v in DEFAULT_STORAGE_VALUES) v else "ask"
    }

    fun setDefaultStorage(context: Context, value: String) {
        // An unknown value is stored as "ask" rather than being rejected.
        prefs(context).edit().putString("defaultStorage", if (value in DEFAULT_STORAGE_VALUES) value else "ask").apply()
    }

    /** The default storage folder and its label ("" when none). */
    fun defaultStorageFolder(context: Context): String =
        prefs(context).getString("defaultStorageFolder", "") ?: ""

    fun defaultStorageFolderLabel(context: Context): String =
        prefs(context).getString("defaultStorageFolderLabel", "") ?: ""

    /** Store the default storage folder together with its label. */
    fun setDefaultStorageFolder(context: Context, path: String, label: String) {
        // Path and label are written in one edit, so they always change together.
        prefs(context).edit()
            .putString("defaultStorageFolder", path)
            .putString("defaultStorageFolderLabel", label)
            .apply()
    }

    /** Clear the default storage folder and its label. */
    fun clearDefaultStorageFolder(context: Context) {
        prefs(context).edit()
            .remove("defaultStorageFolder")
            .remove("defaultStorageFolderLabel")
            .apply()
    }

    // -- Game Essentials / Stores install fan-out ----------------------------
    //
    // How many store packages are installed in parallel (1 = sequential, the
    // default); reads and writes are clamped to 1..3.

    fun gameStoresParallel(context: Context): Int =
        prefs(context).getInt("gameStoresParallel", 1).coerceIn(1, 3)

    fun setGameStoresParallel(context: Context, count: Int) {
        // Out-of-range counts are clamped, not rejected: 0 is stored as 1 and 5 as 3.
        prefs(context).edit().putInt("gameStoresParallel", count.coerceIn(1, 3)).apply()
    }

    // -- Performance HUD --------------------------------------------------

    fun hudEnabled(context: Context): Boolean =
        prefs(context).getBoolean(hudKey(context), false)

    /** "Only show during a game" HUD option. */
    fun hudOnlyDuringGame(context: Context): Boolean =
        prefs(context).getBoolean("hudOnlyDuringGame", false)

    fun setHudOnlyDuringGame(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudOnlyDuringGame", on).apply()
    }

    fun setHudEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(hudKey(context), on).apply()
    }

    fun hudShowFps(context: Context): Boolean =
        prefs(context).getBoolean("hudFps", true)

    fun setHudShowFps(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudFps", on).apply()
    }

    fun hudShowBattery(context: Context): Boolean =
        prefs(context).getBoolean("hudBattery", true)

    fun setHudShowBattery(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudBattery", on).apply()
    }

    fun hudShowGraph(context: Context): Boolean =
        prefs(context).getBoolean("hudGraph", true)

    fun setHudShowGraph(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("hudGraph", on).apply()
    }

    private val HUD_COLORS: List<String>

    fun hudColor(context: Context): String {
        val v = prefs(context).getString("hudColor", "mint") ?: "mint"
        // A stored colour that is not in HUD_COLORS reads back as "mint".
        return if (v in HUD_COLORS) v else "mint"
    }

    fun setHudColor(context: Context, color: String) {
        // An unknown colour is ignored without any error, and the previous value is kept.
        if (color in HUD_COLORS) prefs(context).edit().putString("hudColor", color).apply()
    }
}
