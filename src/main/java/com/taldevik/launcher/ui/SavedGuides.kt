package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.GuideLibrary

/**
 * Saved pages for [game] via [com.taldevik.launcher.session.GuideLibrary.saved].
 */
suspend fun loadSavedGuides(context: Context, game: String): List<GuideLibrary.Saved> =
    GuideLibrary.saved(context, game)
