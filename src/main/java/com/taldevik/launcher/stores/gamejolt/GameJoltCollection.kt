package com.taldevik.launcher.stores.gamejolt

/** One Game Jolt collection offered as a library filter: its id and the title shown. */
data class GameJoltCollection(val id: String, val title: String)
