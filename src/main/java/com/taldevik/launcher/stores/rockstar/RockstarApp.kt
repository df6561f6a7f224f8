package com.taldevik.launcher.stores.rockstar

// One owned app. `parent` is empty when the app has no parent.
data class RockstarApp(
    val id: String,
    val name: String,
    val titleId: String,
    val branches: List<RockstarBranch>,
    val parent: String = "",
)
