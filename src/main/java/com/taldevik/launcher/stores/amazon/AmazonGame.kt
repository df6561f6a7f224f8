package com.taldevik.launcher.stores.amazon

/** One game the Amazon account is entitled to, as cached between syncs. */
data class AmazonGame(
    val productId: String,
    val entitlementId: String,
    val title: String,
    /** Portrait art. */
    val artUrl: String = "",
    /** Landscape art. */
    val heroUrl: String = "",
    val developer: String = "",
    val publisher: String = "",
    val productSku: String = "",
    /** The installed build's version id, "" until installed. */
    val versionId: String = "",
    val logoUrl: String = "",
)
