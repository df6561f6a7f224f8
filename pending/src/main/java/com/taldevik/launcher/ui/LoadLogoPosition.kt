package com.taldevik.launcher.ui

import android.content.Context

/**
 * Any exception from position becomes a null position rather than failing the load.
 */
private suspend fun loadLogoPosition(target: ArtTarget, app: Context): LoadedPosition =
    LoadedPosition(runCatching { target.position(app) }.getOrNull())
