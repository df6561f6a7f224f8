/*
 * Renders the editor body for one input action inside a column: property controls for the element
 * held in propertiesState, then a note when the layout has several users.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputSurfaceElement

internal class InputActionEditorContent(
    private val draft: SurfaceDraft,
    private val propertiesState: MutableState<InputSurfaceElement>,
    private val layoutUsers: Int,
) {
    @Composable
    fun ColumnScope.Content(action: InputAction) {
        // Property controls appear only while draft.clickProperties is false; each edit replaces
        // the whole element in propertiesState, so the next recomposition reads the new value.
        if (!draft.clickProperties) {
            val element = propertiesState.value
            InputElementProperties(
                element = element,
                action = action,
                onChange = { next -> propertiesState.value = next },
            )
        }
        // The note needs more than one user: layoutUsers = 3 shows it with 3 formatted into the
        // text, while 0 or 1 shows nothing.
        if (layoutUsers > 1) {
            Text(
                text = stringResource(R.string.input_editor_shared, layoutUsers),
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
