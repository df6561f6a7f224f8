package com.taldevik.launcher.session

/**
 * A Steam game downloading, for the library's download panel.
 * [shader] marks a shader pre-cache download rather than a game download.
 */
data class SteamDownload(
    val appId: String,
    val name: String,
    val done: Long,
    val total: Long,
    val shader: Boolean = false,
    /** Queued, not in flight. */
    val paused: Boolean = false,
)
