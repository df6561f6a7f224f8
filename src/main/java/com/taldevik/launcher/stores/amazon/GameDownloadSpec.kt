package com.taldevik.launcher.stores.amazon

/** Where an entitlement's game download is read from, and which version it is. */
data class GameDownloadSpec(val downloadUrl: String, val versionId: String)
