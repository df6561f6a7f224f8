package com.taldevik.launcher.stores.rockstar

/** One title of the Rockstar Launcher catalogue. */
data class RockstarTitle(
    val id: String,
    val rosTitleId: Int,
    val name: String,
    val exe: String,
    val registryKey: String,
    val steamAppId: Int,
    val released: String,
    val platform: String = "pcros",
    val description: String = "",
    val page: String = ""
)
