/*
 * Describes one downloadable Game Jolt build; it counts as installable only when "windows" is
 * among its platforms.
 */
package com.taldevik.launcher.stores.gamejolt

class GameJoltBuild(
    val id: String,
    val packageId: String,
    val packageTitle: String,
    val version: String,
    val filename: String,
    val size: Long,
    val stamp: String,
    val platforms: Set<String>,
    val folder: String,
    val executable: String,
) {
    val installable: Boolean get() = "windows" in platforms
}
