package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Soundtrack
import java.io.File

// Treat the track id as a file path for the cover lookup.
private suspend fun trackArt(ctx: Context, id: String): File? =
    Soundtrack.trackCover(ctx, File(id))
