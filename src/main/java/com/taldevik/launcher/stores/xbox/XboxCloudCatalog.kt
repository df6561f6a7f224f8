package com.taldevik.launcher.stores.xbox

/**
 * Cloud catalog sets used for access determination: Game Pass cloud titles and all cloud titles.
 */
data class XboxCloudCatalog(
    val gamePass: Set<String>,
    val all: Set<String>,
) {
    /** Decide cloud streaming availability for a Game Pass/owned Xbox catalog title. */
    fun streams(id: String, access: String): Boolean =
        if (access == "gamepass") id in gamePass
        else access == "owned" && (id in all || id in gamePass)
}
