package com.taldevik.launcher.ui

import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.arrangeStoreTabs

const val LIBRARY_ALL = "all"

private const val NOT_INSTALLED_ROW = "library-not-installed"

private val LibraryCardWidth = 150.dp

fun libraryEntries(
    games: List<Library.SteamGame>,
    owned: Map<Store, List<CatalogItem>>,
    installedStore: Set<String>,
): List<LibraryEntry> {
    val claimed = HashSet<String>() // "source:key" pairs that found a tile
    val out = ArrayList<LibraryEntry>()
    // Cloud entries sort last, so a cloud tile whose store entry is already
    // claimed is dropped. Epic Launcher entries are skipped.
    for (g in games.sortedBy { it.library == "xbox-cloud" }) {
        if (g.library == "epic-launcher") continue
        // Claims the "steam:appId" key so the owned Steam catalog item with that key gets no
        // second tile in the loop below.
        if (Library.fromSteamClient(g)) claimed += "${Store.STEAM.id}:${g.appId}"
        val storeKey = g.storeId?.let { "${g.source}:$it" }
        val catalog = storeKey?.let { key ->
            Store.byId(g.source)?.let { store -> owned[store]?.find { it.key == key } }
        }
        // Relies on the sort above: non-cloud games come first, so a cloud copy of a store game
        // already tiled is skipped.
        if (storeKey != null && g.library == "xbox-cloud" && storeKey in claimed) continue
        if (storeKey != null) claimed += storeKey
        // A non-cloud game always counts as installed; a cloud one only when its store key is in
        // installedStore.
        out += LibraryEntry(
            key = GameRef.key(g),
            source = g.source,
            name = g.name,
            steam = g,
            catalog = catalog,
            installed = g.library != "xbox-cloud" || storeKey in installedStore,
        )
    }
    for (store in Store.entries) {
        for (item in owned[store].orEmpty()) {
            // add returns false for a claimed key, so owned items already matched by a game, or
            // repeated across stores, get no extra tile.
            if (claimed.add(item.key)) out += LibraryEntry(
                key = GameRef.key(item),
                source = store.librarySource,
                name = item.title,
                steam = null,
                catalog = item,
                installed = item.key in installedStore,
            )
        }
    }
    // One tile per key; the first one wins.
    return out.distinctBy { it.key }
}

/** Installed tiles before uninstalled, order kept. */
fun installedFirst(entries: List<LibraryEntry>): List<LibraryEntry> =
    entries.partition { it.installed }.let { (a, b) -> a + b }

/** The [store]'s entries from [all] that are in [items], then the items
 *  without such an entry as uninstalled tiles. */
fun collectionEntries(
    all: List<LibraryEntry>, items: List<CatalogItem>, store: Store = Store.ITCH,
): List<LibraryEntry> {
    val keys = items.map { it.key }.toSet()
    val own = all.filter { it.source == store.id }
    val matched = own.mapNotNull { it.storeKey }.toSet()
    // Example: item keys {a, b} and one own entry with storeKey a give [that entry, new
    // uninstalled tile for b].
    return own.filter { it.storeKey in keys } +
        items.filter { it.key !in matched }.map { item ->
            LibraryEntry(GameRef.key(item), store.id, item.title, null, item, false)
        }
}

/** Library tabs to show: the shown store tabs and the library's own tabs,
 *  placed per [places], then the collection tab. A tab without visible
 *  entries is dropped unless it is in [always]; the hidden tab always stays. */
fun librarySources(
    entries: List<LibraryEntry>,
    order: List<String>,
    /** Tabs shown even with no games. */
    always: Set<String> = emptySet(),
    /** Favorite keys; the favorites tab shows only while one of them is
     *  visible. */
    favorites: Set<String> = emptySet(),
    /** Entries the user hid — a source whose entries are all hidden is
     *  as empty as one with none. */
    hidden: (LibraryEntry) -> Boolean = { false },
    /** Hidden store tabs. */
    offStores: Set<String> = emptySet(),
    /** Where the library's own tabs are placed among the store tabs. */
    places: List<Pair<String, String>> = DEFAULT_LIBRARY_PLACES,
    /** Library tabs the user hid. */
    offTabs: Set<String> = setOf("hidden"),
): List<String> {
    val arranged = arrangeStoreTabs(order, offStores)
    val shown = arranged.filter { it.shown }
        .map { it.store.id }
        .toSet() + LIBRARY_OWN_TABS - offTabs
    val stock = placeLibraryTabs(
        arranged.map { it.store.id }, places,
    ).filter { it in shown }
    // "hidden" is kept here only if it survived offTabs; "collection" always comes last and passes
    // the same emptiness check.
    return (stock + "collection").filter { source ->
        when (source) {
            "hidden" -> true
            "favorites" -> entries.any { it.favoriteKey in favorites && !hidden(it) }
            in always -> true
            else -> entries.any { it.source == source && !hidden(it) }
        }
    }
}

/** Tabs shown even when empty: the signed-in stores' tabs (none in sound
 *  mode), plus "added" and Battle.net when [stores] is set. */
fun alwaysLibraryTabs(
    signedIn: Collection<Store>, stores: Boolean, soundMode: Boolean,
): Set<String> {
    // Sound mode gives no account tabs, but "added" and Battle.net still follow stores.
    val accounts = if (soundMode) emptyList() else signedIn.map { it.librarySource }
    return accounts.toSet() + listOfNotNull(
        "added".takeIf { stores },
        Store.BATTLENET.id.takeIf { stores },
    )
}
