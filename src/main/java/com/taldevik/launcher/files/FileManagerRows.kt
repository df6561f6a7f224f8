package com.taldevik.launcher.files

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import java.io.File

// The file list's rows: one entry with its menu, and the ".." row above them.

internal fun readCompactRows(state: MutableState<Boolean>): Boolean = state.value

/**
 * One entry: a tap opens it (or, while selecting, toggles it), a long press opens its menu. While
 * selecting, a check box shows whether it is selected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileItemRow(
    file: File,
    canDelete: Boolean,
    isCompact: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onToggleSelect: () -> Unit,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    menuExpanded: Boolean,
    onMenuDismiss: () -> Unit,
    onMenuSelect: () -> Unit,
    onMenuCopy: () -> Unit,
    onMenuCut: () -> Unit,
    onMenuDelete: () -> Unit,
    onMenuRename: () -> Unit,
    isFavorite: Boolean,
    onMenuFavorite: () -> Unit,
    onMenuProperties: () -> Unit,
) {
    Box {
        Row(
            Modifier.fillMaxWidth()
                .combinedClickable(onLongClick = onLongPress, onClick = if (selectionMode) onClick else onOpen)
                .padding(if (isCompact) 6.dp else 12.dp)
                .testTag("fm-entry:${file.name}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectionMode) Checkbox(isSelected, { onToggleSelect() })
            Text(file.name)
        }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = onMenuDismiss) {
            DropdownMenuItem(text = { Text(stringResource(R.string.fm_select)) }, onClick = onMenuSelect)
            DropdownMenuItem(text = { Text(stringResource(R.string.fm_copy)) }, onClick = onMenuCopy)
            DropdownMenuItem(text = { Text(stringResource(R.string.fm_cut)) }, onClick = onMenuCut)
            if (canDelete) DropdownMenuItem(text = { Text(stringResource(R.string.fm_delete)) }, onClick = onMenuDelete)
            DropdownMenuItem(text = { Text(stringResource(R.string.fm_rename)) }, onClick = onMenuRename)
            DropdownMenuItem(
                text = { Text(stringResource(if (isFavorite) R.string.fm_remove_favorite else R.string.fm_add_favorite)) },
                onClick = onMenuFavorite,
            )
            DropdownMenuItem(text = { Text(stringResource(R.string.fm_properties)) }, onClick = onMenuProperties)
        }
    }
}

/** The ".." row; a click goes one folder up. */
@Composable
internal fun ParentFolderRow(compact: Boolean, onClick: () -> Unit) {
    Text(
        "..",
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(if (compact) 6.dp else 12.dp).testTag("fm-parent"),
    )
}
