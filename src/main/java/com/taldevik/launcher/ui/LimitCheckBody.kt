/*
 * Draws one Setup check row for the phantom process limit and, under it, a details panel that can
 * be opened and closed. The caller builds an instance from a precomputed blocking flag and shared
 * MutableState holders, then calls it as a composable through invoke. Because showLimitDetails,
 * processLimitBusy and processLimitMessage are read during composition, a change to any of them
 * redraws the affected part. The arrow button flips showLimitDetails, which controls whether the
 * panel is visible and where the divider goes. The panel's two buttons pass true or false to
 * setProcessLimit.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.PhantomProcessStatus

// The Setup limit-check body: the phantom process limit row (WARN while the limit
// blocks, OK otherwise) and its expandable details panel (instructions, the action
// buttons, the in-flight indicator and the last message).
internal class LimitCheckBody(
    private val limitBlocks: Boolean,
    private val state: FrontEndState,
    private val context: Context,
    private val columnScope: ColumnScope,
    private val palette: Palette,
    private val showLimitDetails: MutableState<Boolean>,
    private val actions: FrontEndActions,
    private val colors: ColorScheme,
    private val setProcessLimit: (Boolean) -> Unit,
    private val processLimitBusy: MutableState<Boolean>,
    private val processLimitMessage: MutableState<String?>,
) {
    /**
     * isFirstDetailsRow only affects the hairline divider. While the details are collapsed,
     * CheckRow draws it through showDivider. While they are expanded, it is drawn below the panel
     * instead, so at most one of the two appears in any state.
     */
    @Composable
    operator fun invoke(isFirstDetailsRow: Boolean) {
        CheckRow(
            if (limitBlocks) CheckState.WARN else CheckState.OK,
            stringResource(R.string.setup_limit),
            when (state.phantomProcessStatus) {
                // The ENABLED, UNSET and UNREADABLE statuses have their own string resources.
                // Every other status gets its text from PhantomProcessLimit.title.
                PhantomProcessStatus.ENABLED -> stringResource(R.string.setup_limit_on)
                PhantomProcessStatus.UNSET -> stringResource(R.string.setup_limit_unset)
                PhantomProcessStatus.UNREADABLE -> stringResource(R.string.setup_limit_unknown)
                else -> PhantomProcessLimit.title(context, state.phantomProcessStatus)
            },
            showDivider = isFirstDetailsRow && !showLimitDetails.value,
        ) {
            // While the limit blocks, the row also offers the fix (the gate page); the details
            // below then show the gate instructions.
            if (limitBlocks) FrontEndSetupLimitButtons(limitBlocks, actions, state, showLimitDetails)()
            // Flipping this flag opens or closes the panel and also moves the divider between the
            // row and the bottom of the panel.
            TextButton(onClick = { showLimitDetails.value = !showLimitDetails.value }) {
                Text(if (showLimitDetails.value) "▲" else "▼")
            }
        }
        // The ColumnScope receiver lets the panel expand and shrink within the parent column. Each
        // transition combines a size change with a fade.
        columnScope.AnimatedVisibility(
            visible = showLimitDetails.value,
            enter = expandVertically(Motion.sp(1f)) + fadeIn(Motion.sp(1f)),
            exit = shrinkVertically(Motion.sp(1f)) + fadeOut(Motion.sp(1f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(start = 56.dp, top = 4.dp, end = 14.dp, bottom = 10.dp)) {
                // The panel text depends on limitBlocks. While the limit blocks, it shows the gate
                // instructions. Otherwise it shows the ordinary instructions. Both are built from
                // the current status.
                Text(
                    if (limitBlocks) {
                        PhantomProcessLimit.gateInstructions(context, state.phantomProcessStatus)
                    } else {
                        PhantomProcessLimit.instructions(context, state.phantomProcessStatus)
                    },
                    color = colors.onSurfaceVariant,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                Actions {
                    // Both buttons are disabled while processLimitBusy is true, so neither can
                    // send another request until the flag is cleared.
                    TextButton(onClick = { setProcessLimit(true) }, enabled = !processLimitBusy.value) {
                        Text(stringResource(R.string.setup_limit_enable))
                    }
                    TextButton(onClick = { setProcessLimit(false) }, enabled = !processLimitBusy.value) {
                        Text(stringResource(R.string.setup_limit_safe))
                    }
                }
                // The progress bar appears only while a request is marked busy.
                if (processLimitBusy.value) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                }
                // A null message shows nothing. Any non-null message stays on screen until the
                // holder changes.
                processLimitMessage.value?.let {
                    Text(it, color = colors.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))
                }
            }
        }
        // Hairline below the expanded details panel.
        if (isFirstDetailsRow && showLimitDetails.value) {
            // The one-dp line uses palette.line and is drawn only when the first details row is
            // expanded.
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
        }
    }
}
