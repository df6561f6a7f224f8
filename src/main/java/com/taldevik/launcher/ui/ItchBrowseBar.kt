/*
 * Renders the itch browse filter bar and the load-more footer in Compose. Every control reads the
 * current query from ItchBrowseState, builds a changed copy with copy(), and passes it to
 * ItchBrowseState.choose with the context, so the query is never edited in place. The dropdowns
 * are built on BrowseDropdown, which owns its own open flag and gives its content a focus
 * requester for the first entry and a close callback. Tag chips remove a tag, and the add chip
 * opens a text dialog whose input goes through ItchBrowse.tagSlug. ItchLoadMore requests pages and
 * switches between a progress bar, a retry chip and a load-more chip according to the loading,
 * failed and ended flags.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.itch.ItchBrowse
import com.taldevik.launcher.stores.itch.ItchBrowseState

// --- The filter bar over the browse grid ------------------------------------------
//
// - sort and price as single-select dropdowns
// - platform as a multi-select dropdown
// - tags as removable chips and an add-tag chip
@Composable
fun ItchBrowseBar() {
    // The context is captured here because a composition local can only be read in composable
    // scope, not inside the click lambdas that need it.
    val context = LocalContext.current
    // Every callback below builds its new query from this snapshot, so each choice starts from the
    // query as it stood at the last composition.
    val query = ItchBrowseState.query

    // Controls whether the tag dialog is shown. The add chip sets it, and only the dialog's
    // onDismiss clears it.
    var picking by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ChipRow {
            // Sort: single-select, picking an entry closes the menu.
            BrowseDropdown(sortLabel(query.sort)) { first, close ->
                ItchBrowse.sorts.forEachIndexed { index, key ->
                    MenuItem(
                        sortLabel(key),
                        selected = query.sort == key,
                        onClick = {
                            ItchBrowseState.choose(context, query.copy(sort = key))
                            close()
                        },
                        focusRequester = if (index == 0) first else null,
                    )
                }
            }

            // Price: single-select, picking an entry closes the menu.
            BrowseDropdown(priceLabel(query.price)) { first, close ->
                ItchBrowse.prices.forEachIndexed { index, key ->
                    MenuItem(
                        priceLabel(key),
                        selected = query.price == key,
                        onClick = {
                            ItchBrowseState.choose(context, query.copy(price = key))
                            close()
                        },
                        focusRequester = if (index == 0) first else null,
                    )
                }
            }

            // Platform: the user may tick several at once. An empty set means
            // any platform; the menu stays open while toggling.
            val anyPlatformLabel = stringResource(R.string.stores_itch_platform_any)
            // The code filters platformNames instead of mapping query.platforms. This keeps the
            // summary in menu order and drops any picked name that is not in platformNames. For
            // example, if platformNames lists windows before linux, {linux, windows} reads as
            // "Windows, Linux".
            val selectedPlatforms = ItchBrowse.platformNames.filter { it in query.platforms }
            val platformSummary = browseSummary(
                selectedPlatforms.map { platformLabel(it) },
                empty = anyPlatformLabel,
            )
            // The close callback is ignored here, which is what keeps the menu open while
            // platforms are toggled.
            BrowseDropdown(platformSummary) { first, _ ->
                MenuItem(
                    anyPlatformLabel,
                    selected = query.platforms.isEmpty(),
                    onClick = { ItchBrowseState.choose(context, query.copy(platforms = emptySet())) },
                    focusRequester = first,
                )
                // Each entry toggles membership: a present name is removed and an absent one is
                // added. Removing the last one leaves an empty set, which shows the any entry as
                // selected. Only the any entry takes the first focus.
                ItchBrowse.platformNames.forEach { name ->
                    val active = name in query.platforms
                    MenuItem(
                        platformLabel(name),
                        selected = active,
                        onClick = {
                            ItchBrowseState.choose(
                                context,
                                query.copy(
                                    platforms = if (active) query.platforms - name else query.platforms + name,
                                ),
                            )
                        },
                    )
                }
            }
        }

        // Active tags, each as its own chip with a remove mark, followed by
        // the add-tag chip.
        ChipRow {
            // Each chip's lambda captures its own tag. Clicking anywhere on the chip removes that
            // tag from the list.
            query.tags.forEach { tag ->
                val removeTag = {
                    ItchBrowseState.choose(context, query.copy(tags = query.tags - tag))
                }
                // The label is the tag, two spaces and a cross mark. selected = true paints it in
                // the signal colours.
                BrowseChip(
                    "$tag  \u2715",
                    selected = true,
                    onClick = removeTag,
                )
            }

            BrowseChip(
                stringResource(R.string.stores_itch_tag_add),
                selected = false,
                onClick = { picking = true },
            )
        }
    }

    // The dialog sits outside the Column and is composed only while picking is true.
    if (picking) {
        val title = stringResource(R.string.stores_itch_tag_title)
        val ok = stringResource(R.string.common_ok)
        // distinct keeps the first occurrence. Re-adding an existing tag therefore leaves the list
        // and its order unchanged rather than moving the tag to the end.
        TextEntryDialog(
            title = title,
            initial = "",
            onSave = { raw ->
                // Only a non-empty slug is added; duplicates are dropped.
                ItchBrowse.tagSlug(raw).takeIf { it.isNotEmpty() }?.let { slug ->
                    ItchBrowseState.choose(context, query.copy(tags = (query.tags + slug).distinct()))
                }
            },
            onDismiss = { picking = false },
        )
    }
}

// The Load more chip at the bottom of the page. Shows a progress bar while
// loading and becomes a retry chip after a failure.
@Composable
fun ItchLoadMore() {
    val context = LocalContext.current
    // The item count decides whether the load-more chip can appear at all. With zero items it
    // stays hidden.
    val count = ItchBrowseState.items.size

    // Requests the next page once when this first enters the composition.
    LaunchedEffect(Unit) { ItchBrowseState.more(context) }

    when {
        // Branch order sets priority: loading beats failed, and failed beats load more. When none
        // of these branches match, for example when ended is true or there are no items, nothing
        // is drawn.
        ItchBrowseState.loading -> LinearProgressIndicator(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
        )
        ItchBrowseState.failed -> Box(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Retry passes refetch = true, unlike the plain load-more chip below.
            BrowseChip(
                stringResource(R.string.stores_dl_retry),
                selected = false,
                onClick = { ItchBrowseState.more(context, refetch = true) },
            )
        }
        // Example: with ended false and count 0, this branch is skipped and the footer stays
        // empty.
        !ItchBrowseState.ended && count > 0 -> Box(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            BrowseChip(
                stringResource(R.string.stores_itch_load_more),
                selected = false,
                onClick = { ItchBrowseState.more(context) },
            )
        }
    }
}

// --- dropdowns ---------------------------------------------------------------

// A single horizontally scrollable row of chips.
@Composable
fun ChipRow(content: @Composable () -> Unit) {
    // The horizontal scroll lets the chips run past the screen width. selectableGroup marks the
    // row's selectable chips as one group for accessibility.
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Shows a chip that toggles an anchored menu below it. The content lambda receives the menu's
 * first-entry focus requester and a close function that sets open to false. Because open is
 * remembered per call site, each dropdown opens and closes on its own.
 */
@Composable
fun BrowseDropdown(
    text: String,
    content: @Composable ColumnScope.(FocusRequester, () -> Unit) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The chip's minimum width is dropped so it keeps its natural size.
        CompositionLocalProvider(
            LocalChipMinWidth provides 0.dp,
        ) {
            ValueChip(
                text = text,
                open = open,
                onClick = { open = !open },
            )
        }
        // Dismissing the menu and calling close from content both end in the same open = false
        // state.
        AnchoredMenu(open, onDismiss = { open = false }, minWidth = 160.dp) { first ->
            content(first) { open = false }
        }
    }
}

// Label for a closed multi-select dropdown: the empty label when nothing is
// picked, the names when one or two are picked, otherwise the first pick plus
// how many more.
fun browseSummary(labels: List<String>, empty: String): String = when {
    labels.isEmpty() -> empty
    // One label shows as is, and two are joined, as in "Windows, Linux". Three labels such as
    // Windows, Linux and Web give "Windows +2".
    labels.size == 1 || labels.size == 2 -> labels.joinToString(", ")
    else -> "${labels.first()} +${labels.size - 1}"
}

// A compact chip for tags, load more and retry. Selected chips use the
// signal colours.
@Composable
fun BrowseChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(8.dp)
    // One interaction source feeds rememberHot, hoverable and selectable. That way the hot state
    // follows the chip's own hover and selection interactions.
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    // Text colour follows a precedence: selected uses onSignal, then a hot chip uses onBackground,
    // and otherwise onSurfaceVariant.
    Text(
        label,
        Modifier
            .clip(shape)
            .background(if (selected) palette.signal else colorScheme.surfaceVariant)
            .glideBorder(hot, shape, palette.signal) // border while hot
            .hoverable(interactionSource = source)
            .selectable(selected = selected, interactionSource = source, indication = LocalIndication.current, role = Role.Tab, onClick = onClick)
            .controllerConfirm(onConfirm = onClick) // confirm with the controller
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) palette.onSignal
        else if (hot) colorScheme.onBackground else colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

// --- labels --------------------------------------------------------------------

@Composable private fun sortLabel(key: String): String = stringResource(
    when (key) {
        "top-rated" -> R.string.stores_itch_sort_top_rated
        "newest" -> R.string.stores_itch_sort_new
        "top-sellers" -> R.string.stores_itch_sort_top_sellers
        "new-and-popular" -> R.string.stores_itch_sort_new_popular
        else -> R.string.stores_itch_sort_popular // default
    },
)

// Localized platform label; unknown keys fall back to the mobile-web label.
@Composable private fun platformLabel(key: String): String = stringResource(
    when (key) {
        "windows" -> R.string.stores_itch_platform_windows
        "osx" -> R.string.stores_itch_platform_macos
        "linux" -> R.string.stores_itch_platform_linux
        "android" -> R.string.stores_itch_platform_android
        "web" -> R.string.stores_itch_platform_web
        "ios" -> R.string.stores_itch_platform_ios
        else -> R.string.stores_itch_platform_mobile_web
    },
)

/**
 * Unknown price keys fall back to the any-price label, just as unknown sort keys fall back to
 * popular.
 */
@Composable private fun priceLabel(key: String): String = stringResource(
    when (key) {
        "15-dollars-or-less" -> R.string.stores_itch_price_under_15
        "5-dollars-or-less" -> R.string.stores_itch_price_under_5
        "free" -> R.string.stores_itch_price_free
        "on-sale" -> R.string.stores_itch_price_sale
        "store" -> R.string.stores_itch_price_paid
        else -> R.string.stores_itch_price_any // default
    },
)
