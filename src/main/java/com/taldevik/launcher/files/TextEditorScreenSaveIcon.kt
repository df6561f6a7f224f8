/*
 * Draws the save icon with a string-resource description, tinted according to the dirty flag.
 */
package com.taldevik.launcher.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun TextEditorSaveIcon(dirty: MutableState<Boolean>) {
    // Reading dirty.value here ties this composable to that state, so the tint switches between
    // primary and onSurfaceVariant whenever the value changes.
    Icon(
        Icons.Filled.Save, stringResource(R.string.fm_edit_save),
        tint = if (dirty.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
