/*
 * Lays out a grid of portrait tiles that fills its space, cycling through a shuffled list of game
 * art, owned art files and featured images. The tile list is built once per input set. The
 * available width and height then fix the grid size, and each cell takes tiles in order, wrapping
 * back to the start when there are more cells than tiles. A cell with no image gets a colour
 * computed from its name. A cell with no tile at all gets a colour computed from its seed and
 * position.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamFeatured
import java.io.File
import kotlin.random.Random

/**
 * A wall of portrait capsules: the [games]' covers, then the [owned] art files and the [featured]
 * games' images, in an order shuffled by [seed]. Tiles without art show a hue of their name.
 */
@Composable
fun CapsuleWall(
    games: List<Library.SteamGame>,
    seed: Int = 0,
    modifier: Modifier = Modifier,
    owned: List<Pair<Int, File>> = emptyList(),
    featured: List<SteamFeatured.Game> = emptyList(),
) {
    // Kept until the games, owned files, featured list or seed change. Because the shuffle is
    // seeded, the same inputs always give the same order. Owned files are named by their numeric
    // id as a string.
    val tiles: List<Pair<String, Any?>> = remember(games, owned, featured, seed) {
        val all = games.map { it.name to (it.art as Any?) } +
            owned.map { (id, file) -> id.toString() to (file as Any?) } +
            featured.map { it.name to (it.image as Any?) }
        all.shuffled(Random(seed))
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // One column per full 96dp of width, never fewer than 3. For example, 400dp gives 4
        // columns and 250dp is raised to 3.
        val columns = (maxWidth / 96.dp).toInt().coerceAtLeast(3)
        // Rows are counted against a 144dp tile height, with one extra row so the bottom edge is
        // covered. For example, 700dp gives 4 + 1 = 5 rows.
        val rows = ((maxHeight / (96.dp * 1.5f)).toInt() + 1).coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            repeat(rows) { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    repeat(columns) { c ->
                        val tile = if (tiles.isEmpty()) null else tiles[(r * columns + c) % tiles.size]
                        val shape = RoundedCornerShape(6.dp)
                        val cell = Modifier.weight(1f).aspectRatio(2f / 3f).clip(shape)
                            .background(artBrush(hueOf(tile?.first ?: "$seed:$r:$c")))
                        if (tile?.second != null) {
                            AsyncImage(model = tile.second, contentDescription = null, contentScale = ContentScale.Crop, modifier = cell.testTag("capsule:${tile.first}"))
                        } else {
                            androidx.compose.foundation.layout.Box(cell)
                        }
                    }
                }
            }
        }
    }
}
