/*
 * Maps source id strings to tile colours and display labels, and builds the small chips, dots and
 * the Stores page chip row on top of those two lookups. SourceChip, StoreDot and StoreChips all
 * take their colours from sourceColours, so a store's tone stays the same across these views.
 * StateChip shows a status in one of the ChipTone colours, and ChipFill can add an animated
 * partial fill behind it. StoreChips turns the shown tabs into clickable chips and reports picks,
 * focus and the settings gear's bounds through its callbacks. StoreTheme provides LocalPalette
 * again with its signal swapped for a store's dot tone, so anything that reads signal (such as a
 * BUSY StateChip) takes that store's colour.
 */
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

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import com.taldevik.launcher.stores.StoreTab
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
 * The first matching branch wins, so a new store id placed after an equal id would never be
 * reached. Both the literal "steam" and Store.STEAM.id map to the same colours. Any other id falls
 * to the neutral tile, where ink and dot share one grey.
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
    // The dot reuses FlathubTeal, so Flathub's border and dot match that constant exactly.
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
    // Ubisoft and Rockstar show shortLabel, while the other stores in this list show label.
    Store.UBISOFT.id -> Store.UBISOFT.shortLabel
    Store.EA.id -> Store.EA.label
    Store.ROCKSTAR.id -> Store.ROCKSTAR.shortLabel
    // Not a known store id: show a generic label rather than the raw id.
    else -> stringResource(R.string.source_added)
}

/**
 * A pill showing a source's name. An explicit label or colours overrides the value derived from
 * source. compact shrinks the padding (6 by 1 dp instead of 8 by 2 dp) and the font (10 sp instead
 * of 11 sp).
 */
@Composable
fun SourceChip(
    source: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    label: String? = null,
    colours: SourceColours? = null,
) {
    // These locals shadow the parameters, so the code below always has non-null values.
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
    // BUSY is built from the palette's signal, so inside StoreTheme it follows the store's dot
    // tone. Its background is that colour at 18% alpha. The other tones use fixed colours or the
    // Material scheme.
    val (bg, fg) = when (tone) {
        ChipTone.OK -> Color(0xFF16321F) to p.good
        ChipTone.BUSY -> p.signal.copy(alpha = 0.18f) to p.signal
        ChipTone.WARN -> Color(0xFF3A2E10) to Color(0xFFFFC24D)
        ChipTone.DEAL -> Color(0xFF1E3A1A) to Color(0xFF9BE27A)
        ChipTone.PLAIN -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is placed in the Box before the Text, so it is drawn underneath the label.
        if (fill != null) {
            // The Box scope is passed in so ChipFill can use matchParentSize. The fill uses the
            // text colour at 26% alpha.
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

/** A source's tile colours: the chip [fill], its text [ink] and the [dot] (and border) tone. */
data class SourceColours(val fill: Color, val ink: Color, val dot: Color)

/** The tones a [StateChip] comes in. */
enum class ChipTone { OK, BUSY, WARN, DEAL, PLAIN }

/**
 * The partial fill behind a chip's text: [fill] of the width, in [color]. It grows from empty
 * each time [fillKey] changes and follows later changes of [fill].
 */
@Composable
fun ChipFill(box: BoxScope, fill: Float, fillKey: Any?, color: Color) {
    // Keying on fillKey creates a new Animatable at 0 whenever the key changes, which makes the
    // bar grow from empty again. A change only to fill keeps the current value and animates on
    // from there.
    val shown = remember(fillKey) { Animatable(0f) }
    // The effect restarts when fill or fillKey changes. A restart cancels the running animation
    // and heads for the new clamped target. For example, 1.3 animates to 1 and -0.2 animates to 0.
    LaunchedEffect(fill, fillKey) { shown.animateTo(fill.coerceIn(0f, 1f), Motion.tw(400)) }
    with(box) {
        // matchParentSize takes the chip's size without adding to it. The rectangle starts at the
        // left edge, so an 80 px chip with shown at 0.25 fills its leftmost 20 px.
        Box(
            Modifier
                .matchParentSize()
                .drawBehind { drawRect(color, size = size.copy(width = size.width * shown.value)) },
        )
    }
}

/** A store's dot: filled in its colour while [signedIn], an outline ring otherwise. */
@Composable
fun StoreDot(store: Store, signedIn: Boolean) {
    // A signed-in store gets a solid 8 dp dot. Otherwise it gets a 1.5 dp ring in the same tone at
    // 60% alpha.
    val dot = sourceColours(store.id).dot
    if (signedIn) {
        Box(Modifier.size(8.dp).background(dot, CircleShape))
    } else {
        Box(Modifier.size(8.dp).border(BorderStroke(1.5.dp, dot.copy(alpha = 0.6f)), CircleShape))
    }
}

/**
 * The row of store chips of the Stores page: one chip per shown tab, each led by its dot, then the
 * settings gear. [current] is the picked chip and [focusedChip] the one holding focus.
 */
@Composable
fun StoreChips(
    current: String,
    focusedChip: String,
    tabs: List<StoreTab>,
    onPick: (Store) -> Unit,
    onSettingsAt: (Rect?) -> Unit,
    onFocusChip: (String) -> Unit,
    downloadsActive: Int = 0,
    onDownloads: (() -> Unit)? = null,
) {
    // Hidden tabs are dropped while tab order is kept. The index passed to the indicator is the
    // position in this filtered list, not in tabs.
    val shown = tabs.filter { it.shown }.map { it.store }
    // The indicator is rebuilt only when the shown list changes.
    val indicator = remember(shown) { StoreChipIndicator(shown) }
    // Held outside snapshot state: the bounds are only read when the gear is clicked.
    val gearAt = remember { arrayOfNulls<Rect>(1) }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        shown.forEachIndexed { index, store ->
            val selected = store.id == current
            val colours = sourceColours(store.id)
            val shape = RoundedCornerShape(50)
            // clip comes before background and clickable, so both the fill and the touch feedback
            // stay inside the pill. The border is full strength when the chip is picked or
            // focused, and 30% alpha otherwise. Padding comes last, so it sits inside the border.
            Row(
                Modifier
                    .paneItem("storechip:${store.id}")
                    .onFocusChanged { if (it.isFocused) onFocusChip(store.id) }
                    .clip(shape)
                    .background(if (selected) colours.fill else Color.Transparent)
                    .border(
                        BorderStroke(1.dp, if (selected || focusedChip == store.id) colours.dot else colours.dot.copy(alpha = 0.3f)),
                        shape,
                    )
                    .clickable { onPick(store) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each chip is led by the indicator at its index in the shown list.
                indicator(index, selected)
                Text(
                    sourceLabel(store.id),
                    color = if (selected) colours.ink else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        // The download queue, with the count of installs still in flight.
        if (onDownloads != null) {
            // "downloads" serves as both the picked id and the focus key. It must not match any
            // store id, or that store's chip would light up as well.
            val selected = current == "downloads"
            val shape = RoundedCornerShape(50)
            // Unlike the store chips, this chip uses Material scheme colours and a fixed outline
            // border. Focus changes its border not at all.
            Row(
                Modifier
                    .paneItem("storechip:downloads")
                    .onFocusChanged { if (it.isFocused) onFocusChip("downloads") }
                    .clip(shape)
                    .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
                    .border(BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant), shape)
                    .clickable { onDownloads() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.stores_tab_downloads),
                    color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                )
                // The busy badge appears only while at least one install is in flight. At zero the
                // chip shows just its label.
                if (downloadsActive > 0) StateChip("$downloadsActive", ChipTone.BUSY, compact = true)
            }
        }
        // The gear's root bounds are written after each layout pass. A click therefore passes the
        // latest bounds, or null if it happens before the first layout.
        Box(Modifier.onGloballyPositioned { gearAt[0] = it.boundsInRoot() }) {
            SmallIconButton(
                Icons.Filled.Settings,
                stringResource(R.string.rail_setup),
                MaterialTheme.colorScheme.onSurfaceVariant,
                { onSettingsAt(gearAt[0]) },
            )
        }
    }
}

/** Skins [content] in [store]'s colour: the palette's signal becomes the store's dot tone. */
@Composable
fun StoreTheme(store: Store?, content: @Composable () -> Unit) {
    // With no store, content runs under the palette already in place.
    if (store == null) {
        content()
        return
    }
    val base = LocalPalette.current
    val dot = sourceColours(store.id).dot
    // The copy is rebuilt only when the base palette or the dot tone changes. The arguments are
    // positional and copy base field by field, except that dot takes the place of the palette's
    // signal. Their order must follow the Palette constructor.
    val skinned = remember(base, dot) {
        Palette(
            base.id, base.label, base.detail, base.background, base.surface, base.surfaceVariant,
            base.line, base.line2, base.onBackground, base.onSurfaceVariant, base.primary, base.primary2,
            base.onPrimary, dot, base.good, base.error, base.warning,
        )
    }
    // Only content sees the skinned palette. Composables outside this call keep the base palette.
    CompositionLocalProvider(LocalPalette provides skinned) { content() }
}
