package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.itch.ItchBuild

// The builds fetched for one game, with that game's id.
private class BuildList(val gameId: String, val builds: List<ItchBuild>)
