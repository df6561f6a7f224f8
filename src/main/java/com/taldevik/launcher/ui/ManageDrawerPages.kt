/*
 * Shows the drawer pages currently offered as a scrollable list that the user can reorder and
 * switch between shown and hidden. Reordering, hiding, the held-row snapshot and reset all change
 * the shared DrawerPages state. Each callback works from the newest offeredNow list. The MORE
 * entry is drawn as a plain divider line without a handle or switch. Leaving the screen clears the
 * held snapshot and, if a preview is active, reloads the stored configuration.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

@Composable
internal fun ManageDrawerPages(
    offeredNow: List<SessionDrawerPage>,
    modifier: Modifier = Modifier,
    releaseSignal: Int = 0,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // The callbacks handed to SortableRows read through this state, so they see the newest list
    // even if they were captured during an earlier composition.
    val current by rememberUpdatedState(offeredNow)
    val previewing = DevPreview.drawer != null

    // Keyed on Unit, so it runs only when this composable leaves composition. That clears any
    // held-row snapshot so it does not outlive the screen.
    DisposableEffect(Unit) { onDispose { DrawerPages.heldFrom = null } }

    // Leaving while previewing restores the stored drawer configuration.
    DisposableEffect(previewing) {
        // The disposer captures the old value of previewing. When previewing changes from true to
        // false, the effect keyed on true is disposed and still reloads the stored configuration.
        onDispose {
            if (previewing) DrawerPages.load(context)
        }
    }

    val colors = MaterialTheme.colorScheme

    // Back does the same thing as the Done button.
    BackHandler { onDone() }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.drawer_manage_pages),
                modifier = Modifier.weight(1f),
                color = colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Reset is offered only when the current arrangement differs from the default one.
            if (!DrawerPages.isDefault) {
                DrawerOutlineButton(stringResource(R.string.drawer_pages_reset)) { DrawerPages.reset(context) }
            }
            Spacer(Modifier.width(8.dp))
            DrawerOutlineButton(stringResource(R.string.drawer_pages_done), onClick = onDone)
        }
        // Each reported name is mapped back to a page in the newest list, and names with no match
        // are dropped. For example, [A, B, X] with no page named X is stored as [A, B].
        SortableRows(
            { current.map { it.name } },
            { names ->
                DrawerPages.rearrange(context, names.mapNotNull { n -> current.firstOrNull { it.name == n } })
            },
            { it != "MORE" },
            STORE_ROW,
            STORE_HANDLE,
            { name ->
                val page = current.firstOrNull { it.name == name }
                // The name may have no page in the newest list. In that case the row action does
                // nothing.
                if (page != null) {
                    // Passes the opposite of the page's current state, so a shown page becomes
                    // hidden and a hidden one becomes shown again.
                    DrawerPages.setHidden(context, page, page !in DrawerPages.hidden)
                }
            },
            { names ->
                DrawerPages.heldFrom = (names?.mapNotNull { n -> current.firstOrNull { it.name == n } })
            },
            releaseSignal,
        ) { name, held, offset, hint, rowModifier, onFocus ->
            val page = current.first { it.name == name }
            // The "more" entry is a fixed divider line, not a toggleable page.
            if (page == SessionDrawerPage.MORE) {
                // The divider uses the same row height as the sortable rows, so the layout keeps a
                // uniform step. Returning early skips the handle, label and switch.
                MoreLine(STORE_ROW)
                return@SortableRows
            }
            val shown = page !in DrawerPages.hidden
            val pal = LocalPalette.current
            val label = stringResource(page.title)
            // The same interaction source drives both the highlight and the frame, so hover and
            // focus on the frame light up the row.
            val source = remember { MutableInteractionSource() }
            val hot = rememberHot(source)
            SortRowFrame(
                held,
                offset,
                rowModifier.testTag("drawer-page-row-$name"),
                hot,
                source,
                onFocus,
            ) {
                Box(Modifier.size(STORE_HANDLE, STORE_ROW), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Filled.DragHandle,
                        null,
                        Modifier.size(20.dp),
                        tint = if (held) pal.signal else colors.onSurfaceVariant,
                    )
                }
                // Hidden pages stay in the list but are drawn at half opacity.
                Row(
                    Modifier.weight(1f).alpha(if (shown) 1f else 0.5f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(page.icon, null, Modifier.size(20.dp), tint = colors.onSurfaceVariant)
                    Text(
                        label,
                        color = colors.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The key hint is drawn only when SortableRows supplies one for this row.
                if (hint != null) {
                    KeyHint("Y", hint)
                }
                // The switch cannot take focus, so keyboard focus stays on the row. Its second
                // argument comes from DrawerPages.hideable. The callback hides the page when the
                // switch is set to off.
                ToggleSwitch(
                    shown,
                    DrawerPages.hideable(page),
                    label,
                    Modifier.testTag("drawer-page-shown-$name").focusProperties { canFocus = false },
                ) { on -> DrawerPages.setHidden(context, page, !on) }
            }
        }
    }
}
