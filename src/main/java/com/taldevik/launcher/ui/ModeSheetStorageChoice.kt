package com.taldevik.launcher.ui

/**
 * One entry of the game storage menu.
 */
class StorageChoice(
    val path: String,
    val label: String,
    val chip: String,
    val saved: String,
)
