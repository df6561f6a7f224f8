package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.GameLinks
import kotlinx.coroutines.CoroutineScope

// Map links for the game.
private suspend fun CoroutineScope.loadLinks(
    context: Context,
    appId: Long,
    name: String,
): List<GameLinks.Link> = GameLinks.links(context, appId, name)
