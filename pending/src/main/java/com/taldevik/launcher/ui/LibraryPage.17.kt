package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.gamejolt.GameJoltCollections
import com.taldevik.launcher.stores.itch.ItchCollections
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter

@Composable
private fun LibraryFilterButton(
    owned: Boolean?, onChange: (Boolean) -> Unit, signedInEpic: Boolean
) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val filterTitle = stringResource(R.string.library_filter)
    val filterValue = stringResource(
        if (owned == true) R.string.library_filter_all_owned else R.string.library_filter_installed
    )
    // A null choice means the Xbox library filter is shown instead of the owned/installed switch.
    val value = if (owned == null) xboxFilterLabel(XboxLibraryFilter.current) else filterValue
    // Row count handed to StepAsk: 2 when the owned/installed select is shown, plus one per Xbox
    // filter when signedInEpic. With owned set, signed in and n filters, that is 2 + n.
    val valueRes = if (owned == null) 0 else 2
    val summary = "$filterTitle · $value"
    // Bounds from the last layout pass. They stay null until the box is first placed.
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Box(
        Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
        contentAlignment = Alignment.TopStart,
    ) {
        // A click before the first layout finds no anchor, so the menu is not opened.
        HeaderIconButton(summary, Icons.Filled.FilterAlt, testTag = "library-filter", onClick = {
            val r = anchor ?: return@HeaderIconButton
            Steps.ask(
                StepAsk(r, StepSide.Left, p.signal, 8.dp,
                    valueRes + if (signedInEpic) XboxLibraryFilter.ALL_FILTERS.size else 0,
                    header = {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(6.dp).background(p.signal, CircleShape),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                filterTitle.uppercase(), color = p.signal, fontSize = 10.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 1.3.sp,
                            )
                        }
                    },
                    body = { filter ->
                        Column(Modifier.padding(vertical = 4.dp)) {
                            // Option keys are "true"/"false" so that owned.toString() matches one
                            // of them as the current value. onAction turns the chosen key back
                            // into a Boolean.
                            if (owned != null) {
                                PriorityOnController {
                                    DeckControl(
                                        name = filterTitle,
                                        icon = Icons.Filled.Storefront,
                                        kind = DeckKind.SELECT(DeckEnum(owned.toString(),
                                            listOf(
                                                DeckEnum("true", ctx.getString(R.string.library_filter_all_owned)),
                                                DeckEnum("false", ctx.getString(R.string.library_filter_installed)),
                                            )
                                        )),
                                        onAction = { onChange.invoke(it == "true") },
                                    )()
                                }
                            }
                            // Each Xbox filter appears only when signedInEpic. It is checked when
                            // it equals the value StepAsk passes to body, and choosing it sets the
                            // filter directly rather than going through onChange.
                            if (signedInEpic) {
                                XboxLibraryFilter.ALL_FILTERS.forEach { f ->
                                    PriorityOnController {
                                        DeckControl(
                                            name = xboxFilterLabel(f),
                                            icon = PlayPage.filterIcon(f),
                                            checked = filter == f,
                                            onAction = { XboxLibraryFilter.set(f) },
                                        )()
                                    }
                                }
                            }
                        }
                    },
                )
            )
        })
    }
}

@Composable
private fun CollectionsButton(store: Store) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val label = stringResource(R.string.itch_collections)
    val allGames = stringResource(R.string.stores_tab_all)
    var anchor by remember { mutableStateOf<Rect?>(null) }

    // Every store other than GAMEJOLT reads and writes ItchCollections.
    val isGameJolt = store == Store.GAMEJOLT
    val summary = if (isGameJolt) GameJoltCollections.chosen()?.title else ItchCollections.chosen()?.title
    // A null id means no collection is chosen, which matches the leading null entry. "All games"
    // then shows as checked.
    val activeId = if (isGameJolt) GameJoltCollections.selected else ItchCollections.selected

    Box(
        Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
        contentAlignment = Alignment.TopStart
    ) {
        // With no chosen collection title, the summary reads "all games".
        HeaderIconButton("$label · ${summary ?: allGames}", CollectionsIcon, testTag = "${store.id}-collections", onClick = {
            val r = anchor ?: return@HeaderIconButton
            // The leading null entry stands for "all games".
            val entries: List<Pair<String, String>?> = listOf(null) +
                if (isGameJolt) {
                    // Entries are built when the menu opens, so titles and counts are those at
                    // that moment. A Game Jolt collection gets a count suffix only when gamesOf
                    // returns a list: 4 games gives " (4)", null gives no suffix. Itch always
                    // shows its own count.
                    GameJoltCollections.list.map { c ->
                        val count = GameJoltCollections.gamesOf(c.id)?.size?.let { " ($it)" }.orEmpty()
                        c.id to (c.title + count)
                    }
                } else {
                    ItchCollections.list.map { c -> c.id to "${c.title} (${c.count})" }
                }
            Steps.ask(
                StepAsk(
                    r,
                    side = StepSide.Left,
                    accent = p.signal,
                    pad = 8.dp,
                    above = entries.size,
                    header = {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(6.dp).background(p.signal, CircleShape),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                label.uppercase(), color = p.signal, fontSize = 10.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 1.3.sp,
                            )
                        }
                    },
                    body = { hovered ->
                        Column(Modifier.padding(vertical = 4.dp)) {
                            for (entry in entries) {
                                val id = entry?.first
                                // Only the leading null entry falls back to the "all games" label.
                                val title = entry?.second ?: allGames
                                PriorityOnController {
                                    // With 3 collections there are 4 rows, since above counts the
                                    // null entry too. Passing null to select chooses all games.
                                    DeckControl(
                                        name = title,
                                        icon = CollectionsIcon,
                                        modifier = Modifier.adjustFontScale(fontScale = 0.92f),
                                        checked = activeId == id,
                                        onAction = {
                                            if (isGameJolt) GameJoltCollections.select(id)
                                            else ItchCollections.select(ctx, id)
                                        },
                                    )()
                                }
                            }
                        }
                    },
                )
            )
        })
    }
}
