package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The header of a page mode: its heading ([lead] in place of the [title] text, after an optional
 * [leadingGlyph]), an [extra] slot, the search field and the [trailing] actions. The search field
 * opens from its button, or stays open while [forceSearch] is set or it holds text; [clearFocus]
 * takes focus away from it.
 */
@Composable
fun ModeHeader(
    title: String,
    query: String,
    onQuery: (String) -> Unit,
    placeholder: String = "",
    compact: Boolean = false,
    clearFocus: Boolean = false,
    forceSearch: Boolean = false,
    lead: (@Composable () -> Unit)? = null,
    leadingGlyph: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    val searching = remember { mutableStateOf(query.isNotEmpty()) }
    val focusOnOpen = remember { mutableStateOf(false) }
    val shown = forceSearch || searching.value || query.isNotEmpty()
    val open = animateFloatAsState(if (shown) 1f else 0f, Motion.tw(240), label = "search")
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (compact) 40.dp else 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leadingGlyph?.invoke()
        // The heading and the search share the room the trailing actions leave, so a narrow
        // header cuts the heading short instead of the actions.
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The heading leaves the search its room, so a narrow header cuts the heading short
            // instead: the closed search's 36 dp button and its 10 dp gap, growing to half the row
            // as the field opens.
            Box(Modifier.layout { measurable, constraints ->
                val button = 46.dp.roundToPx()
                val room = button + ((constraints.maxWidth / 2 - button).coerceAtLeast(0) * open.value).roundToInt()
                val heading = measurable.measure(constraints.copy(maxWidth = (constraints.maxWidth - room).coerceAtLeast(0)))
                layout(heading.width, heading.height) { heading.place(0, 0) }
            }) { ModeHeaderHeading(lead, title, colors) }
            extra?.invoke()
            BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                if (open.value > 0f) {
                    ModeHeaderSearchFieldContent(
                        open, query, placeholder, clearFocus, colors, onQuery,
                        onClose = {
                            onQuery("")
                            searching.value = false
                            focusOnOpen.value = false
                        },
                        searching = searching,
                        focusOnOpen = focusOnOpen,
                    )
                } else {
                    SmallIconButton(Icons.Filled.Search, placeholder, colors.onSurfaceVariant) {
                        searching.value = true
                        focusOnOpen.value = true
                    }
                }
            }
        }
        trailing()
    }
}
