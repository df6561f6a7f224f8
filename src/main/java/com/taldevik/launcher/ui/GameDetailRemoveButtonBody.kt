/*
 * Lays out the remove confirmation as numbered step items inside a StepOutScope. The caller passes
 * confirmed as a Ref.BooleanRef so it can read the choice after the steps fold.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/**
 * Confirmation step of the remove button: heading, explanation and the keep / remove choices.
 * Both choices fold the steps; only the remove choice sets [confirmed] first.
 */
@Composable
internal fun StepOutScope.GameDetailRemoveButtonBody(
    heading: String,
    body: String,
    keep: String,
    remove: String,
    colors: ColorScheme,
    confirmed: Ref.BooleanRef,
) {
    StepTitle(heading)
    // stepItem(1) and stepItem(2) give the body and the choice row their order within the steps.
    Text(
        body,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = colors.onSurfaceVariant,
        modifier = Modifier.stepItem(1).padding(start = 4.dp, bottom = 12.dp),
    )
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        modifier = Modifier.fillMaxWidth().stepItem(2),
    ) {
        // Focus goes to the keep choice, not the destructive one; both choices are disabled while
        // open is false.
        StepChoice(keep, Modifier.focusRequester(first), enabled = open, onClick = { Steps.fold() })
        StepChoice(remove, destructive = true, enabled = open) {
            // The flag is set before folding, so it already holds true once the steps close.
            confirmed.element = true
            Steps.fold()
        }
    }
}
