package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.GuideLibrary
import kotlinx.coroutines.CoroutineScope

// The game's saved maps.
private suspend fun CoroutineScope.loadMaps(
    context: Context,
    game: String,
): List<GuideLibrary.PinnedMap> = GuideLibrary.maps(context, game)
