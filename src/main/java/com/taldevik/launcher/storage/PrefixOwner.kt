package com.taldevik.launcher.storage

/** Who made a compatdata directory. */
enum class PrefixOwner {
    /**
     * Stored in KeptPrefix.owner for each prefix that is listed and left alone.
     */
    SHARED,
    LAUNCHER,
    GAME,
    UNKNOWN,
}
