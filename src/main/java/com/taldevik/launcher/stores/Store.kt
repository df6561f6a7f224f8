package com.taldevik.launcher.stores

/** Every supported store. */
enum class Store(val id: String, val label: String, val shortLabel: String) {
    EPIC("epic", "Epic Games", "Epic"),
    EA("ea", "EA", "EA"),
    XBOX("xbox", "Xbox", "Xbox"),
    GOG("gog", "GOG", "GOG"),
    ROCKSTAR("rockstar", "Rockstar Games", "Rockstar"),
    /**
     * Its folder is "itch", not the shortLabel "Itch.io".
     */
    ITCH("itch", "Itch.io", "Itch.io"),
    UBISOFT("ubisoft", "Ubisoft Connect", "Ubisoft"),
    AMAZON("amazon", "Amazon Games", "Amazon"),
    BATTLENET("battlenet", "Battle.net", "Battle.net"),
    GAMEJOLT("gamejolt", "Game Jolt", "Game Jolt"),
    /**
     * The id "steamstore" differs from librarySource "steam", so byId("steam") finds no store.
     */
    STEAM("steamstore", "Steam", "Steam");

    /** Folder name for the store; itch is special-cased. */
    val folder: String get() = if (this == ITCH) "itch" else shortLabel

    /** Library 'source' value; Steam uses "steam" rather than its id. */
    val librarySource: String get() = if (this == STEAM) "steam" else id

    companion object {
        /**
         * Matches id only and returns null for any unknown id.
         */
        fun byId(id: String): Store? = entries.firstOrNull { it.id == id }
        /** Every store except Steam. */
        val tabbed: List<Store> get() = entries.filter { it != STEAM }
    }
}
