package com.taldevik.launcher.frontend

/** Games the Steam store features, shown on the Steam home wall beside the owned ones. */
object SteamFeatured {
    /** A featured game: its appid, name and capsule image URL. */
    data class Game(val appId: Int, val name: String, val image: String)
}
