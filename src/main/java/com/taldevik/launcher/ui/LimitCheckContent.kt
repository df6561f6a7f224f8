/*
 * Renders the phantom-process-limit check as one row plus a collapsible explanation panel inside
 * the caller's column. The row's icon state and status text come from limitBlocks and
 * FrontEndState. The panel's open flag, busy flag and message are MutableState objects passed in,
 * so the caller owns them. The info button toggles the panel, and the panel's button calls
 * setProcessLimit with true or false depending on the current status. The panel reads
 * processLimitBusy and processLimitMessage but never writes them, so it shows feedback from
 * setProcessLimit only if the caller updates them.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.PhantomProcessStatus

/** 「放开进程数」一行 + 展开的说明面板。 */
internal class LimitCheckContent(
    private val limitBlocks: Boolean,
    private val state: FrontEndState,
    private val context: Context,
    private val scope: ColumnScope,
    private val palette: Palette,
    private val showLimitDetails: MutableState<Boolean>,
    private val actions: FrontEndActions,
    private val colors: ColorScheme,
    private val setProcessLimit: (Boolean) -> Unit,
    private val processLimitBusy: MutableState<Boolean>,
    private val processLimitMessage: MutableState<String>,
) {
    @Composable
    operator fun invoke(enabled: Boolean) {
        // The row shows WARN only when limitBlocks is true, so an UNSET or UNREADABLE status on
        // its own still shows OK.
        CheckRow(
            if (limitBlocks) CheckState.WARN else CheckState.OK,
            stringResource(R.string.setup_limit),
            when (state.phantomProcessStatus) {
                // Three statuses map to fixed strings, and any other status, including DISABLED,
                // gets its title from PhantomProcessLimit.title.
                PhantomProcessStatus.ENABLED -> stringResource(R.string.setup_limit_on)
                PhantomProcessStatus.UNSET -> stringResource(R.string.setup_limit_unset)
                PhantomProcessStatus.UNREADABLE -> stringResource(R.string.setup_limit_unknown)
                else -> PhantomProcessLimit.title(context, state.phantomProcessStatus)
            },
            showDivider = (enabled && !showLimitDetails.value),
        ) {
            // ⓘ 打开/收起放开进程数说明面板；受限时展开前先刷新状态。
            IconButton({
                // The refresh fires only when the limit blocks, the ADB link is paired, and the
                // panel is about to open. It runs before the toggle, so closing the panel never
                // triggers it.
                if (limitBlocks && !showLimitDetails.value && state.adbPaired) actions.onRefreshPhantomStatus()
                showLimitDetails.value = !showLimitDetails.value
            }) {
                Icon(
                    imageVector = Icons.Outlined.Info,
                    contentDescription = null,
                )
            }
        }

        // This is called on the passed ColumnScope because the column overload of
        // AnimatedVisibility, which expands and shrinks vertically, is an extension of
        // ColumnScope.
        scope.AnimatedVisibility(
            visible = showLimitDetails.value,
            enter = expandVertically(
                Motion.sp(1f)
            ) + fadeIn(Motion.sp(1f)),
            exit = shrinkVertically(
                Motion.sp(1f)
            ) + fadeOut(Motion.sp(1f)),
        ) {
            // Only DISABLED counts as lifted. ENABLED, UNSET and UNREADABLE all take the else
            // branch, which offers to lift the limit.
            val limitOk = state.phantomProcessStatus == PhantomProcessStatus.DISABLED
            Column(modifier = Modifier.fillMaxWidth().background(colors.surfaceVariant).padding(start = 56.dp, end = 16.dp, top = 4.dp, bottom = 8.dp)) {
                Text(
                    stringResource(R.string.setup_limit_desc),
                    style = DroidTypo.small,
                    color = colors.onSurfaceVariant,
                )
                // When the limit is lifted, the panel offers to restore it. The restore button is
                // filled only when limitBlocks is false, so DISABLED with limitBlocks false gives
                // a filled restore button.
                if (limitOk) {
                    // Both panel buttons stay disabled until ADB is paired and while
                    // processLimitBusy is true, so a click cannot start a second call while one is
                    // in flight.
                    AccentAction(
                        text = stringResource(R.string.setup_limit_restore),
                        enabled = state.adbPaired && !processLimitBusy.value,
                        prominent = !limitBlocks,
                        doneText = null,
                        action = { setProcessLimit(false) },
                    )
                    if (processLimitMessage.value.isNotEmpty()) Text(
                        processLimitMessage.value,
                        style = DroidTypo.small,
                        color = colors.error,
                    )
                } else {
                    AccentAction(
                        text = stringResource(R.string.setup_limit),
                        enabled = state.adbPaired && !processLimitBusy.value,
                        prominent = limitBlocks,
                        doneText = null,
                        action = { setProcessLimit(true) },
                    )
                    // The generic blocked hint appears only while no message is set, so a message
                    // from the last attempt replaces the hint instead of stacking under it.
                    if (limitBlocks && processLimitMessage.value.isEmpty()) Text(
                        stringResource(R.string.setup_limit_blocked),
                        style = DroidTypo.small,
                        color = colors.error,
                    )
                    if (processLimitMessage.value.isNotEmpty()) Text(
                        processLimitMessage.value,
                        style = DroidTypo.small,
                        color = colors.error,
                    )
                }
            }
        }

        // This pairs with showDivider on the row. When enabled, exactly one divider shows: under
        // the row while the panel is closed, and under the panel while it is open. When not
        // enabled, neither shows.
        if (enabled && showLimitDetails.value) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(palette.line))
        }
    }
}

/** Text styles of the check rows. */
private object DroidTypo {
    /**
     * All small text in the panel and the done text of AccentAction use this 12.5 sp size.
     */
    val small = androidx.compose.ui.text.TextStyle(fontSize = 12.5.sp)
}

/**
 * The action of a check panel: filled when [prominent], else outlined; [doneText] replaces it
 * once the action has nothing left to do.
 */
@Composable
private fun AccentAction(text: String, enabled: Boolean, prominent: Boolean, doneText: String?, action: () -> Unit) {
    // A non-null doneText takes precedence over prominent and replaces the button entirely, so no
    // action can run.
    if (doneText != null) {
        Text(doneText, style = DroidTypo.small, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else if (prominent) {
        PrimaryButton(text, enabled = enabled, compact = true, onClick = action)
    } else {
        SecondaryButton(text, enabled = enabled, compact = true, onClick = action)
    }
}
