/*
 * Lays out a confirmation step inside a StepOutScope. It shows a title, then a note, then a row
 * with a keep choice and an uninstall choice. Both choices call Steps.fold(), and only the
 * uninstall choice then runs onUninstall.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun StepOutScope.UninstallDesktopStep(
    title: String,
    colors: ColorScheme,
    note: String,
    keep: String,
    label: String,
    onUninstall: () -> Unit,
    canUninstall: State<Boolean>,
) {
    StepTitle(title)
    // The note uses stepItem index 1 and the choice row uses index 2, in the order they follow the
    // title.
    Text(
        note,
        Modifier.stepItem(1).padding(start = 4.dp, bottom = 12.dp),
        color = colors.onSurfaceVariant,
        fontSize = 13.sp,
    )
    // spacedBy with Alignment.End puts 8dp between the two choices and packs them toward the row's
    // end.
    Row(
        Modifier.fillMaxWidth().stepItem(2),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Keep takes the first focus requester and depends only on open.
        StepChoice(
            text = keep,
            modifier = Modifier.focusRequester(first),
            enabled = open,
            onClick = { Steps.fold() },
        )
        // Uninstall needs both open and canUninstall.value. Because that value is read during
        // composition, a change in it recomposes this choice. fold() runs before onUninstall, so
        // the fold has already happened even if onUninstall throws.
        StepChoice(
            text = label,
            destructive = true,
            enabled = open && canUninstall.value,
            onClick = {
                Steps.fold()
                onUninstall()
            },
        )
    }
}
