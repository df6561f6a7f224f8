package com.taldevik.launcher.ui

import android.content.res.Configuration
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Collapse when a tab row would be crowded: more than two tabs, each under
 *  [TAB_MIN_WIDTH], in a window narrower than [TAB_MENU_BELOW]. */
private val TAB_MENU_BELOW = 600.dp
private val TAB_MIN_WIDTH = 96.dp

/**
 * Collapses only with three or more tabs. For example, 3 tabs at 280dp give about 93dp each, under
 * 96dp, so they collapse; 4 tabs at 400dp give 100dp each, so the row stays.
 */
fun tabsAsMenu(width: Dp, count: Int): Boolean =
    count > 2 && width < TAB_MENU_BELOW && width / count < TAB_MIN_WIDTH

/**
 * Whether a source tab row should collapse into a [TabMenu]. With more than one
 * tab, portrait always collapses; otherwise the row collapses only when the
 * window is narrower than [TAB_MENU_BELOW] and each tab would get less than
 * [TAB_MIN_WIDTH].
 */
@Composable
fun sourceTabsAsMenu(maxWidth: Dp, tabCount: Int): Boolean {
    // Unlike tabsAsMenu, two tabs are enough here. Two tabs in a 150dp landscape window get 75dp
    // each and collapse.
    return when {
        // A single tab, zero tabs or a negative count never collapse, even in portrait.
        tabCount <= 1 -> false
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT -> true
        else -> maxWidth < TAB_MENU_BELOW && maxWidth / tabCount < TAB_MIN_WIDTH
    }
}

/**
 * Collapsed tab selector for when the full row would crowd: one closed field
 * showing the current choice, opening the same choices as a dropdown list.
 *
 * The closed field is one rounded capsule with a chevron, tinted with the
 * palette's signal hue while active or open. A dpad-focused field renders
 * exactly like a hovered one, so mouse hover and controller focus land on the
 * same pixels.
 *
 * @param labels one entry per choice
 * @param descriptions optional screen-reader name per choice; the closed field
 *   is voiced with the selected one, falling back to its label
 * @param leading optional per-tab leading slot; in the closed field it is drawn
 *   with the text's content colour, and the Boolean is true inside the open list
 */
@Composable
fun TabMenu(
    labels: List<String>,
    selected: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    focusRequesters: List<FocusRequester>? = null,
    tabModifier: Modifier = Modifier,
    descriptions: List<String>? = null,
    leading: (@Composable (index: Int, inMenu: Boolean) -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val expanded = remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // Hover and focus both report through this one source, because hoverable and clickable share
    // it below.
    val focused = interaction.collectIsFocusedAsState().value
    val hovered = interaction.collectIsHoveredAsState().value
    val active = focused || hovered
    val shape = RoundedCornerShape(22.dp)
    // An out-of-range selected index shows an empty label instead of throwing.
    val current = labels.getOrElse(selected) { "" }
    // A null descriptions list, or one too short for selected, falls back to the visible label.
    val selectedDesc = descriptions?.getOrElse(selected) { current } ?: current
    // Click and controller confirm share this toggle, so both open and close the menu the same
    // way.
    val toggle = { expanded.value = !expanded.value }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Every supplied FocusRequester is attached to this one row, so any of them moves focus to
        // the field.
        Row(
            tabModifier
                .height(44.dp)
                .let { m -> (focusRequesters ?: emptyList()).fold(m) { acc, f -> acc.focusRequester(f) } }
                .testTag("tab-menu")
                .semantics { contentDescription = selectedDesc }
                .clip(shape)
                // Neutral fill at rest; the signal tint marks the field while
                // it is focused, hovered or open.
                .background(
                    if (active || expanded.value) palette.signal.copy(alpha = 0.14f)
                    else scheme.surfaceVariant,
                )
                .glideBorder(active || expanded.value, shape, palette.signal, palette.line2)
                .hoverable(interaction)
                .clickable(
                    interaction,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = toggle,
                )
                .controllerConfirm(onConfirm = toggle)
                .padding(start = 14.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot takes the text's ink instead of its own colour.
            if (selected in labels.indices) {
                CompositionLocalProvider(LocalContentColor provides scheme.onBackground) {
                    // The Boolean is false here because this is the closed field, not the open
                    // list.
                    leading?.invoke(selected, false)
                }
            }
            // A weighted child is measured after the chevron, so a long label ellipsizes instead
            // of pushing the icon out.
            Text(
                current,
                Modifier.weight(1f, fill = false),
                color = scheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Decorative only; the row's semantics already voice the selected choice.
            Icon(
                if (expanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = scheme.onSurfaceVariant,
            )
        }
        // On open, focus goes to the selected item, or to the first item when selected is out of
        // range.
        AnchoredMenu(
            expanded = expanded.value,
            onDismiss = { expanded.value = false },
            focusOnOpen = true,
            minWidth = 200.dp,
        ) { itemFocus ->
            labels.forEachIndexed { i, name ->
                MenuItem(
                    label = name,
                    selected = i == selected,
                    leading = leading?.let { { it(i, true) } },
                    focusRequester = if (i == selected || (i == 0 && selected !in labels.indices)) itemFocus else null,
                    modifier = Modifier
                        .testTag("tab-menu:$i")
                        .then(
                            descriptions?.getOrNull(i)
                                ?.let { d -> Modifier.semantics { contentDescription = d } }
                                ?: Modifier,
                        ),
                ) {
                    // The menu is closed before onPick runs, so a pick always dismisses it,
                    // whatever onPick does.
                    expanded.value = false
                    onPick(i)
                }
            }
        }
    }
}
