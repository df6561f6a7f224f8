package com.taldevik.launcher.ui

/**
 * path is matched against gameStorage; saved goes with it to onGameStorage.
 */
class StorageChoice(val path: String, val label: String, val chip: String, val saved: String)
