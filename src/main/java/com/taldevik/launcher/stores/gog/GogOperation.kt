package com.taldevik.launcher.stores.gog

/** What a maintenance run does to an installed GOG game. */
enum class GogOperation {
    /** Move to the newest build. */
    UPDATE,

    /** Re-check every file and fetch the broken ones. */
    REPAIR,

    /** Apply an offline patch installer. */
    PATCH,

    /** Re-read the installed build's file list and re-register the game. */
    REFRESH,
}
