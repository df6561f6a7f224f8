package com.taldevik.launcher.sync

/**
 * A folder a paired device is offering but we haven't accepted yet.
 */
data class SyncPendingFolder(
    val id: String,
    val label: String,      // what the offering device calls it
    val offeredBy: String,  // the device that sent the offer
    val deviceId: String,   // which device is offering
)
