/*
 * Shows a choice dialog with one button for the default display and one per entry of displays,
 * below the title. The default button reports through onOpenDefault, and each other button reports
 * its pair's display id through onChoose. Cancel and dismissal both go to onCancel.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * Asks on which display Android's developer options open: the default display, or one of
 * [displays] (display id to label).
 */
@Composable
fun DeveloperDisplayChoiceDialog(
    displays: List<Pair<Int, String>>,
    onOpenDefault: () -> Unit,
    onChoose: (Int) -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the dialog and pressing Cancel both call onCancel, so the caller handles a single
    // way to close it.
    GlideAlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.main_open_dev_options)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onOpenDefault, modifier = Modifier.focusGlide(CircleShape)) {
                    Text(stringResource(R.string.first_screen))
                }
                // Buttons follow the list's order. An empty list leaves only the default-display
                // button.
                displays.forEach { (id, label) ->
                    TextButton(onClick = { onChoose(id) }, modifier = Modifier.focusGlide(CircleShape)) {
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onCancel, modifier = Modifier.focusGlide(CircleShape)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}
