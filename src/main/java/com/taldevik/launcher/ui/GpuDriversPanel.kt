/*
 * Renders the GPU drivers section in Compose: a heading, an optional note, one clickable row per
 * driver slot, and two buttons. Clicking a row reports the row's slot key and its last measured
 * bounds in root coordinates through onOpenSlot. The caller supplies focus requesters, and
 * scrollToReveal turns a child's bottom edge into a scroll target.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scrolls just far enough that the bottom edge of `top` lines up with the bottom of the viewport.
private suspend fun scrollToReveal(viewport: LayoutCoordinates, top: LayoutCoordinates, scroll: ScrollState) {
    // Gives the bottom-left corner of `top` in viewport coordinates, and adding scroll.value turns
    // it into a content offset. For example, a bottom at 900 with scroll 100 gives a target of
    // 1000.
    val targetTop = viewport.localPositionOf(top, Offset(0f, top.size.height.toFloat())).y + scroll.value
    // With a viewport 600 tall, the target of 1000 scrolls to 400. A target inside the first
    // screen would go negative, so it is clamped to 0.
    scroll.animateScrollTo((targetTop - viewport.size.height).toInt().coerceAtLeast(0))
}

/**
 * The GPU drivers page of the components page: one slot per driver kind (the guest's Linux
 * Vulkan driver and the Android-side driver), each opening its driver page from where it sits,
 * and the imports. [two] stacks the slots in one column.
 */
@androidx.compose.runtime.Composable
internal fun GpuDriversBody(
    gpu: GpuDriversState,
    actions: GpuDriversActions,
    two: Boolean,
    firstRow: androidx.compose.ui.focus.FocusRequester,
    slotFocus: Map<String, androidx.compose.ui.focus.FocusRequester>,
    onOpenSlot: (String, androidx.compose.ui.geometry.Rect) -> Unit,
) {
    // The keys are the slot ids passed to onOpenSlot and looked up in slotFocus. List order
    // matters, because index 0 gets firstRow.
    val slots = listOf(
        "linux" to androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_import_turnip),
        "android" to androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_import_adrenotools),
    )
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        Text(
            androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_gpu_drivers),
            color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
        )
        // Shown only when gpu.systemPowerVr is set.
        if (gpu.systemPowerVr) Note(androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_display_driver_hint))
        // Each row remembers its own bounds, updated on every layout pass, and stays Rect.Zero
        // until the first one. A slot missing from slotFocus gets a null requester.
        val rows: @androidx.compose.runtime.Composable (Int, Pair<String, String>) -> Unit = { i, (slot, label) ->
            var at by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(androidx.compose.ui.geometry.Rect.Zero) }
            val focus = if (i == 0) firstRow else slotFocus[slot]
            ListRow(
                modifier = androidx.compose.ui.Modifier
                    .onGloballyPositioned { at = it.boundsInRoot() },
                focusRequester = focus,
                onClick = { onOpenSlot(slot, at) },
            ) { _ ->
                Text(label, color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
            }
        }
        if (two) {
            slots.forEachIndexed { i, s -> rows(i, s) }
        } else {
            // Puts the two slots side by side, and weight(1f) on each Box gives them equal widths.
            androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
                slots.forEachIndexed { i, s ->
                    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.weight(1f)) { rows(i, s) }
                }
            }
        }
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            // Both buttons call the action directly, so with default actions they do nothing.
            SecondaryButton(androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_import_zip), onClick = actions.onImportZip)
            SecondaryButton(androidx.compose.ui.res.stringResource(com.taldevik.launcher.R.string.comp_check_drivers), onClick = actions.onRefresh)
        }
    }
}
