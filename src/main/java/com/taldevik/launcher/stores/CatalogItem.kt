package com.taldevik.launcher.stores

/**
 * A game as listed in a store, whether or not the user owns it.
 */
data class CatalogItem(
    val store: Store,
    val id: String,
    val title: String,
    /** Landscape art. */
    val imageUrl: String?,
    /** Portrait art. */
    val tallImageUrl: String? = null,
    /** Freeform tag/genre string. */
    val tags: String = "",

    val isFree: Boolean = false,
    val hasPrice: Boolean = false,
    val finalPrice: String = "",
    val originalPrice: String = "",
    val discountPercent: Int = 0,

    val storeUrl: String = "",
    val developer: String = "",
    val publisher: String = "",
    val releaseDate: String = "",
    val description: String = "",

    /** Does the user actually own this game? */
    val owned: Boolean = false,
    val sizeBytes: Long = 0,

    /** Store-specific extras. */
    val extra: Map<String, String> = emptyMap(),

    /** Adult-only (NSFW) title. */
    val mature: Boolean = false,

    /**
     * Launchable/installable through a subscription rather than an owned purchase
     * (see [accessible]).
     */
    val subscription: Boolean = false,

    /** The subscription this title is bundled with, empty when standalone. */
    val includedWith: String = "",

    /** Transparent clear logo. */
    val logoUrl: String? = null,
) {
    /**
     * The user has rights to this title: owned outright, or granted via a subscription.
     */
    val accessible: Boolean get() = owned || subscription

    /** Accessible now, or bundled with a subscription. */
    val installable: Boolean get() = accessible || includedWith.isNotBlank()

    /**
     * Prefixing the store's id keeps keys distinct when two stores use the same item id; the colon
     * separates the two parts.
     */
    val key: String get() = "${store.id}:$id"
    /**
     * Needs both a positive percent and a non-blank original price, so discountPercent 20 with
     * originalPrice "" is not discounted, and zero or negative percents never are.
     */
    val isDiscounted: Boolean get() = discountPercent > 0 && originalPrice.isNotBlank()
}
