package com.taldevik.launcher.ui

import com.taldevik.launcher.session.GameLinks

/**
 * A game's Proton tier off [com.taldevik.launcher.session.GameLinks.protonTier].
 */
suspend fun loadProtonTier(appId: Long): String = GameLinks.protonTier(appId).orEmpty()
