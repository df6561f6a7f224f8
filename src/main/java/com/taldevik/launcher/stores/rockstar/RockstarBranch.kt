package com.taldevik.launcher.stores.rockstar

/** A download branch of a [RockstarApp]. */
data class RockstarBranch(
    val id: String,
    val name: String,
    /** The build id; zero for a branch with no downloadable content. */
    val buildId: String,
    val isDefault: Boolean,
    /** Access token for this branch; empty when none was given. */
    val accessToken: String,
) {
    /** True when there is a real build to download. */
    val hasBuild get() = (buildId.toLongOrNull() ?: 0L) > 0 && accessToken.isNotEmpty()
}
