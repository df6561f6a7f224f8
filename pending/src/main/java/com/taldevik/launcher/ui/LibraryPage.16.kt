package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter

import java.io.File

/** Minimal clickable glyph for the header row. Tinted with the palette signal colour while focused. */
@Composable
fun HeaderIconButton(
    description: String,
    icon: ImageVector,
    key: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The same source feeds hoverable and clickable, so focus, hover and press all drive the
    // focused state.
    val interactionSource = remember { MutableInteractionSource() }
    val focused = rememberHot(interactionSource)
    Box(
        // paneItem() keys the button for pane focus; controllerConfirm lets the controller activate it.
        modifier = modifier
            .paneItem("btn:$key")
            .size(32.dp)
            .clip(CircleShape)
            .background(if (focused) palette.signal.copy(alpha = 0.14f) else Color.Transparent)
            .glideBorder(focused, CircleShape, palette.signal)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Null here because the Box's semantics already carry the description, so it is announced
        // once.
        Icon(icon, contentDescription = null, tint = if (focused) palette.signal else colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
    }
}

/** Attaches the pane's primary focus requester and counts this entry as attached while it is in
 *  composition. Without a front focus the modifier is returned unchanged. */
@Composable
fun Modifier.paneEntry(): Modifier {
    val r = LocalFrontFocus.current ?: return this
    // Keyed on r, so a changed front focus disposes the old count and starts a new one. When the
    // last attached entry leaves, or the count is already at or below zero, the live bucket is
    // dropped from liveSet.
    androidx.compose.runtime.DisposableEffect(r) {
        r.primaryAttached++
        onDispose { if (--r.primaryAttached <= 0) r.liveSet.remove(r.liveBucket) }
    }
    return this.focusRequester(r.primary)
}

/** Whether an entry stays visible under the Xbox source filter. The "all" filter and non-Xbox entries
 *  always pass; cloud-only Xbox titles without a catalog item pass only the "cloud" filter, the rest
 *  are matched against their catalog item. */
fun keepsXbox(filter: String, e: LibraryEntry): Boolean {
    if (filter == "all" || e.source != Store.XBOX.id) return true
    // The cloud-only case is checked first because these titles have no item to match against.
    return if (e.game?.library == "xbox-cloud" && e.item == null) {
        filter == "cloud"
    } else {
        // An Xbox entry without a catalog item fails every filter but "all", since the null result
        // is not true.
        e.item?.let { XboxLibraryFilter.keeps(filter, it) } == true
    }
}

/** Display label for an Xbox filter id; unknown ids fall back to "all". */
@Composable
internal fun xboxFilterLabel(filter: String): String = when (filter) {
    "owned" -> stringResource(R.string.game_install_access_owned)
    "cloud" -> stringResource(R.string.xbox_filter_cloud)
    "gamepass" -> stringResource(R.string.xbox_filter_game_pass)
    else -> stringResource(R.string.stores_tab_all)
}

/**
 * Art that is neither a File nor a String is recorded without a path.
 */
private fun clickedRow(coords: LayoutCoordinates?, onSelect: (String) -> Unit, entry: LibraryEntry, scale: Float, art: Any?) {
    // Record this row's card so the glide starts here.
    coords?.takeIf { it.isAttached }?.let { attached ->
        StoresMotion.markCard(CardMark(entry.key, attached.boundsInRoot(), scale, (art as? File)?.path ?: (art as? String)))
    }
    // Selection still goes ahead when the coordinates are missing or detached; the card is just
    // not marked.
    onSelect(entry.key)
}
