package com.taldevik.launcher.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store

// Source chips are worth showing when there is a real choice, or when only the hidden list is left.
private fun sourceChipsShown(sources: List<String>, manage: Boolean): Boolean =
    (manage && sources.isNotEmpty()) || sources.size >= 2 ||
        sources.singleOrNull() == "hidden"

@Composable
fun LibraryFilters(sources: List<String>, source: String, onSource: (String) -> Unit, manage: Boolean) {
    // Leaves nothing to draw only when there is no chip row and no Manage chip; in manage mode
    // with no sources, just the Manage chip shows.
    if (!sourceChipsShown(sources, manage) && !manage) return
    val pal = LocalPalette.current
    val chipScroll = rememberScrollState()
    // "all" always leads the shown keys; the list is empty only when just the Manage chip is
    // drawn.
    val chipKeys = if (sourceChipsShown(sources, manage)) listOf("all") + sources else emptyList()
    val chipFocus = remember { mutableStateOf<String?>(null) }
    // A focused chip takes over the highlight while it is still one of the shown keys.
    val focusedKey = chipFocus.value?.takeIf { it in chipKeys } ?: source
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    // A light fill marks focus only outside keyboard mode; with keys, the border drawn from f
    // marks it.
    val fillShown = LocalInputModeManager.current.inputMode.let {
        it != InputMode.Keyboard
    }
    // The theme and tint follow the focused chip rather than the selected one, so moving focus
    // previews that source's colour.
    StoreTheme(Store.byId(focusedKey)) {
        val dot = sourceDot(focusedKey)
        // Sources with no dot fall back to the palette signal colour, animated over 160 ms.
        val chipTint by animateColorAsState(dot ?: LocalPalette.current.signal,
            Motion.tw(160), label = "libChipTint")
        Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BoxWithConstraints(Modifier.weight(1f)) {
            // A third of the row width sets both the fade width and the reveal margin.
            val peak = maxWidth / 3
            Row(Modifier.fillMaxWidth()
                .focusGroup()
                .horizontalScrollFadingEdges(chipScroll, peak)
                .horizontalScroll(chipScroll),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            chipKeys.forEach { s ->
                val selected = s == source
                val focused = s == focusedKey
                val tint = if (focused) chipTint else pal.primary
                // Selection wins over focus: .26 alpha when selected, .14 when only focused, else
                // the subtle fill.
                val fill = when { selected -> tint.copy(alpha = .26f); focused && fillShown -> tint.copy(alpha = .14f); else -> subtle(.14f) }
                val blurb = if (s == "all") null else Store.byId(s)?.blurb
                // The spoken label is, for example, "Label. Blurb", or just the label for "all" or
                // when there is no blurb.
                val a11y = blurb?.let { "${librarySourceChipLabel(s)}. $it" } ?: librarySourceChipLabel(s)
                TvFocusable(onSelect = { onSource(s) },
                    src = dotTap("libSrc.$s"),
                    semantics = Modifier.onFocusChanged { if (it.isFocused || it.isCaptured) chipFocus.value = s }
                        .tvFocusRestorer("libFocusRestore", s == focusedKey || (focusedKey !in chipKeys && s == "all"))
                        .onGloballyPositioned(bounds::recordPosition)
                        .semantics { role = Role.Button
                            stateDescription = if (selected) activeLabel else inactiveLabel
                            this.contentDescription = a11y },
                    shape = RoundedCornerShape(4.dp)) { f ->
                    Row(Modifier.height(30.dp).clip(RoundedCornerShape(4.dp)).background(fill)
                        .then(if (f) Modifier.border(1.5.dp, tint, RoundedCornerShape(4.dp)) else Modifier)
                        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LibrarySourceMark(sourceDot(s))
                        // Negative spacing pulls the blurb tight under the label.
                        Column(verticalArrangement = Arrangement.spacedBy((-1).dp)) {
                            Text(librarySourceChipLabel(s), style = MaterialTheme.typography.labelMedium, color = (if (selected || f) pal.paper else pal.muted), textAlign = TextAlign.Center, maxLines = 1)
                            if (blurb != null) Text(blurb, style = MaterialTheme.typography.labelSmall,
                                color = (if (selected || f) pal.paper else pal.muted),
                                maxLines = 1)
                        }
                    }
                }
            }
            }
            // The focused chip is checked against a peak-wide strip at the start and, with end =
            // true, at the end, the same width as the faded edges.
            chipFocus.bringOntoScreen(bounds,
                Modifier.matchParentSize().size(width = peak, height = 0.dp))
                .bringOntoScreen(bounds,
                    Modifier.matchParentSize().size(width = peak, height = 0.dp),
                    end = true)
            }
            // Kept outside the scrolling row, so it never scrolls away.
            if (manage) ManageStoresChip()
        }
    }
}

@Composable fun librarySourceChipLabel(s: String) = when (s) {
    "all" -> stringResource(R.string.stores_tab_all)
    "favorites" -> stringResource(R.string.soundtracks_favorites)
    "hidden" -> stringResource(R.string.apps_filter_hidden)
    "added" -> stringResource(R.string.library_custom_games)
    else -> Store.byId(s)?.shortLabel ?: sourceLabel(s)
}

/**
 * A null colour shows a grid icon in place of the dot.
 */
@Composable private fun LibrarySourceMark(color: Color?) {
    if (color != null) { Box(Modifier.size(9.dp).background(color, CircleShape)) }
    else Icon(Icons.Filled.GridView, null, Modifier.size(14.dp))
}

/**
 * Unlike the chip label, this uses the full store label and a separate "all" string.
 */
@Composable private fun sourceTitle(s: String) = when (s) {
    "all" -> stringResource(R.string.library_all_games)
    "favorites" -> stringResource(R.string.soundtracks_favorites)
    "hidden" -> stringResource(R.string.apps_filter_hidden)
    "added" -> stringResource(R.string.library_custom_games)
    else -> Store.byId(s)?.label ?: sourceLabel(s)
}
