package com.taldevik.launcher.stores.gamejolt

/** An update to a Game Jolt game build. */
class GameJoltUpdate(
    val buildId: String,
    val stamp: String,
    val filename: String,
    val replaced: Boolean,
)
