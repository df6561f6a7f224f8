package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store

/** Source id used for Flathub apps. */
const val FLATHUB = "flathub"

// Flathub's teal (#3FB8AF).
val FlathubTeal = Color(0xFF3FB8AF)
val FlathubInk = Color(0xFF04211F)

// Favorites tab tint.
val FavoritesColours = SourceColours(Color(0xFF3D1A26), Color(0xFFFFB3C8), Color(0xFFFF5C8A))

/**
 * Branches are checked in order, so if a Store id ever equals "steam", "collection" or FLATHUB,
 * the earlier branch wins. Both the literal "steam" and Store.STEAM.id map to the same tile.
 */
fun sourceColours(source: String): SourceColours = when (source) {
    Store.GOG.id -> SourceColours(Color(0xFF3A1A3C), Color(0xFFE6A3EA), Color(0xFFC25BC8))
    Store.EPIC.id -> SourceColours(Color(0xFF2A2A2A), Color(0xFFDDDDDD), Color(0xFFBDBDBD))
    Store.AMAZON.id -> SourceColours(Color(0xFF3A2A0A), Color(0xFFFFC266), Color(0xFFFF9900))
    Store.XBOX.id -> SourceColours(Color(0xFF17381B), Color(0xFFC6EDC2), Color(0xFF70C850))
    Store.ITCH.id -> SourceColours(Color(0xFF3A1A1E), Color(0xFFFFB3B3), Color(0xFFFF5C5C))
    Store.GAMEJOLT.id -> SourceColours(Color(0xFF232E00), Color(0xFFE3FF66), Color(0xFFCCFF00))
    // Battle.net blue: dark fill, pale-blue ink, mid-tone border.
    Store.BATTLENET.id -> SourceColours(Color(0xFF0A2440), Color(0xFF9DD1FF), Color(0xFF148EFF))
    Store.UBISOFT.id -> SourceColours(Color(0xFF0B1E44), Color(0xFFA8C6FF), Color(0xFF2E7DFF))
    Store.EA.id -> SourceColours(Color(0xFF3A0E12), Color(0xFFFF9A9A), Color(0xFFFF4747))
    Store.ROCKSTAR.id -> SourceColours(Color(0xFF3A2A06), Color(0xFFFFD780), Color(0xFFFCAF17))
    "steam", Store.STEAM.id -> SourceColours(Color(0xFF16293D), Color(0xFF7CC4FF), Color(0xFF1A9FFF))
    "collection" -> SourceColours(Color(0xFF2B1A3D), Color(0xFFD2A8FF), Color(0xFFA25BFF))
    // The border reuses FlathubTeal, so changing that constant also changes this tile.
    FLATHUB -> SourceColours(Color(0xFF0B2E2B), Color(0xFF9FE3DD), FlathubTeal)
    // Unknown source: neutral tile.
    else -> SourceColours(Color(0xFF1A1D22), Color(0xFF9AA3AF), Color(0xFF9AA3AF))
}

/** Human-readable source name. */
@Composable
fun sourceLabel(source: String): String = when (source) {
    "steam", Store.STEAM.id -> stringResource(R.string.source_steam)
    "collection" -> stringResource(R.string.soundtracks_collections)
    Store.GOG.id -> Store.GOG.label
    Store.EPIC.id -> Store.EPIC.label
    Store.AMAZON.id -> Store.AMAZON.label
    Store.XBOX.id -> Store.XBOX.label
    Store.ITCH.id -> Store.ITCH.label
    Store.GAMEJOLT.id -> Store.GAMEJOLT.label
    Store.BATTLENET.id -> Store.BATTLENET.label
    Store.UBISOFT.id -> Store.UBISOFT.shortLabel
    Store.EA.id -> Store.EA.label
    Store.ROCKSTAR.id -> Store.ROCKSTAR.shortLabel
    // Not a known store id: show a generic label rather than the raw id.
    else -> stringResource(R.string.source_added)
}

/**
 * compact shrinks both padding and font size. maxLines = 1 keeps the chip to a single line.
 */
@Composable
fun SourceChip(
    source: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    label: String? = null,
    colours: SourceColours? = null,
) {
    // The parameters are shadowed on purpose: a non-null override wins, and null falls back to the
    // colours and label for the source id.
    val colours = colours ?: sourceColours(source)
    val label = label ?: sourceLabel(source)
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(colours.fill)
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 1.dp else 2.dp),
        color = colours.ink,
        fontSize = if (compact) 10.sp else 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.4.sp,
        maxLines = 1,
    )
}

/** A status chip (not a source chip).
 *
 *  When [fill] is set, a partial fill in the tone colour is drawn behind the text. */
@Composable
fun StateChip(
    text: String,
    tone: ChipTone,
    compact: Boolean = false,
    fill: Float? = null,
    fillKey: Any? = null,
) {
    val p = LocalPalette.current
    val (bg, fg) = when (tone) {
        ChipTone.OK -> Color(0xFF16321F) to p.good
        // Only BUSY derives its background from the palette (signal at 18% alpha). The other tones
        // use fixed fills.
        ChipTone.BUSY -> p.signal.copy(alpha = 0.18f) to p.signal
        ChipTone.WARN -> Color(0xFF3A2E10) to Color(0xFFFFC24D)
        ChipTone.DEAL -> Color(0xFF1E3A1A) to Color(0xFF9BE27A)
        ChipTone.PLAIN -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // ChipFill is added before the Text, so it paints underneath and the label stays on top.
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        if (fill != null) {
            // The fill uses the tone's own text colour at 26% alpha, so it matches the tone. A
            // null fill draws no layer at all.
            ChipFill(this@Box, fill, fillKey, fg.copy(alpha = 0.26f))
        }
        Text(
            text,
            modifier = Modifier.padding(horizontal = if (compact) 5.dp else 8.dp, vertical = if (compact) 1.dp else 2.dp),
            color = fg,
            fontSize = if (compact) 9.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
            maxLines = 1,
        )
    }
}
