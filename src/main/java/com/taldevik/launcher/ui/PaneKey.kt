package com.taldevik.launcher.ui

/** Key for a pane: the selected chip, whether the user is signed in, and whether accounts have loaded. */
internal data class PaneKey(val chip: String, val signedIn: Boolean, val accountsLoaded: Boolean)
