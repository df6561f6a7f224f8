/*
 * Renders the install-location step as a title over a row with one tile per install target. Each
 * tile shows free space, warns when the space is too small, and picks its icon by the kind of
 * target. Choosing a tile saves that root as the preferred target, marks the motion origin, starts
 * installing the catalog item there, and folds the steps. The tile at defaultIndex takes the
 * scope's first focus requester, and every tile is placed through scope.stepItem.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.SdCard
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip

import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes

internal class InstallWhereStepContent(
    private val title: String,
    private val targets: List<StoreInstallRoot.Target>,
    private val item: CatalogItem,
    private val internalLabel: String,
    private val defaultIndex: Int,
    private val context: Context,
    private val from: Rect,
    private val label: String
) {

    @Composable
    operator fun invoke(scope: StepOutScope) {
        with(scope) { StepTitle(title) }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The byte estimate depends only on item, so each tile compares the same need against
            // its own target's free bytes.
            targets.forEachIndexed { index, target ->
                val needed = StoreInstallRoot.estimatedBytesNeeded(item)
                val free = target.freeBytes
                val tight = StoreInstallRoot.insufficientSpace(needed, free)
                val subtitle = when {
                    // A negative free value means the free space is unknown. It is tested before
                    // tight, so for free = -1 the tile shows the unknown text and never the
                    // low-storage message.
                    free < 0L -> stringResource(R.string.stores_target_free_unknown)
                    // When space is tight, the message shows the free space first and then the
                    // space needed.
                    tight -> stringResource(R.string.stores_storage_low, formatBytes(free), formatBytes(needed))
                    else -> stringResource(R.string.stores_target_free, formatBytes(free))
                }
                // Removable targets keep their own label, and every non-removable target shows the
                // shared internalLabel.
                val displayLabel = if (target.removable) target.label else internalLabel
                // The folder test runs first, so a target that is both a folder and removable gets
                // the folder icon.
                val icon = when {
                    target.folder -> Icons.Outlined.Folder
                    target.removable -> Icons.Outlined.SdCard
                    else -> Icons.Outlined.Smartphone
                }
                // Positions start at 1, so the target at index 0 becomes step item 1.
                val positionIndex = index + 1
                val stepModifier = scope.stepItem(Modifier, positionIndex)
                // Only the tile whose index equals defaultIndex gets the first focus requester. If
                // defaultIndex matches no index, no tile gets it.
                val focusModifier =
                    if (index == defaultIndex) stepModifier.focusRequester(scope.first) else stepModifier
                // The callback is remembered per tile and rebuilt when context, target, from,
                // label or item changes, so a click always acts on the current values.
                val actionCallback = remember(context, target, from, label, item) {
                    {
                        // The chosen root is saved before the install starts, and Steps.fold runs
                        // last, once the install has been requested.
                        SessionPrefs.setStoresInstallTarget(context, target.root.absolutePath)
                        StoresMotion.markInstall(from, label)
                        StoresState.install(context, item, target.root)
                        Steps.fold()
                    }
                }
                StepTile(
                    label = displayLabel,
                    icon = icon,
                    modifier = focusModifier,
                    subtitle = subtitle,
                    warn = tight,
                    open = scope.open,
                    onConfirm = actionCallback
                )
            }
        }
    }
}

/**
 * One install target of the step: its [icon] over its [label] and free-space [subtitle], drawn in
 * the error colour when the space is too tight ([warn]). Clicks count only while the step is [open].
 */
@Composable
private fun StepTile(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier,
    subtitle: String,
    warn: Boolean,
    open: Boolean,
    onConfirm: () -> Unit,
) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    // Clip comes before background so the fill follows the rounded corners. Clickable comes before
    // padding so the whole 132 dp tile, padding included, takes clicks.
    androidx.compose.foundation.layout.Column(
        modifier
            .width(132.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
            .background(colors.surfaceVariant)
            .clickable(enabled = open) { onConfirm() }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon is decorative, so it has no content description.
        androidx.compose.material3.Icon(icon, contentDescription = null, tint = colors.onSurface)
        androidx.compose.material3.Text(
            label,
            color = colors.onSurface,
            fontSize = 14.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
        // The subtitle may wrap to two lines and turns to the error colour when warn is set.
        androidx.compose.material3.Text(
            subtitle,
            color = if (warn) colors.error else colors.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 2,
        )
    }
}
