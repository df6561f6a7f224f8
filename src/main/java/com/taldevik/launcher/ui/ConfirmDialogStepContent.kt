/*
 * Lays out a confirmation step as indexed step items: the title, then the body at index 1 and the
 * button row at index 2. Both buttons fold the steps, and only confirm sets the flag, so the flag
 * is what tells confirm apart from cancel.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

// Confirmation step: title, explanatory body and a cancel/confirm pair; confirming marks the flag before folding.
@Composable
internal fun StepOutScope.ConfirmDialogStepContent(
    title: String,
    body: String,
    cancel: String,
    confirm: String,
    danger: Boolean,
    confirmed: Ref.BooleanRef,
) {
    StepTitle(title)
    Text(
        body,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = stepItem(Modifier, 1).padding(start = 4.dp, bottom = 12.dp),
    )
    // spacedBy with Alignment.End packs the buttons to the right of the full-width row with 8dp
    // gaps.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        modifier = stepItem(Modifier.fillMaxWidth(), 2),
    ) {
        // Cancel carries the focus requester and reuses one remembered fold lambda across
        // recompositions.
        StepChoice(
            cancel,
            open = open,
            modifier = Modifier.focusRequester(first),
            onClick = remember { { Steps.fold() } },
        )
        StepChoice(confirm, destructive = danger, open = open) {
            // Set before folding, so the flag is already true once folding starts.
            confirmed.element = true
            Steps.fold()
        }
    }
}
