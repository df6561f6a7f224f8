/*
 * Holds one Rockstar package's title and whether it is featured.
 */
package com.taldevik.launcher.stores.rockstar

data class RockstarPackage(
    val title: String,
    val featured: Boolean
)
