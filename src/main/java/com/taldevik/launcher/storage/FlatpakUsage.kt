package com.taldevik.launcher.storage

/**
 * One Flatpak app; its bytes are subtracted from the total in flatpakCache.
 */
class FlatpakUsage(
    val id: String,           // com.obsproject.Studio
    val name: String,
    val bytes: Long,          // this app alone
)
