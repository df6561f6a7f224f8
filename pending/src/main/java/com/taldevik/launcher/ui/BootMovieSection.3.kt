package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Maps a movie's source key to its display label; unknown keys read as Steam.
@Composable
private fun movieSourceLabel(source: String): String = stringResource(
    when (source) {
        "repo" -> R.string.boot_movie_source_repo
        "taldevik" -> R.string.boot_movie_source_taldevik
        "import" -> R.string.boot_movie_source_import
        "pointshop" -> R.string.boot_movie_source_pointshop
        else -> R.string.boot_movie_source_steam
    },
)

// Cover cropped to 16:9. The cover file is resolved off the main thread and
// shown once available; until then only the dark backdrop is drawn.
@Composable
private fun MovieCover(entry: BootMovieLibrary.Entry, modifier: Modifier = Modifier) {
    // The application context is what the IO work receives, so that work never holds the
    // activity's context.
    val context = LocalContext.current.applicationContext
    // Reloads whenever id or title changes. The previous cover stays shown until the new lookup
    // assigns a value, and null appears only before the first load.
    val cover by produceState<File?>(null, entry.id, entry.title) {
        // The lookup may touch disk, so it runs on the IO dispatcher rather than the main thread.
        value = withContext(Dispatchers.IO) { loadMovieCover(context, entry) }
    }
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E1218)),
    ) {
        // A null cover draws nothing over the backdrop, while the box keeps its 16:9 size.
        cover?.let { file ->
            AsyncImage(
                model = file,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
