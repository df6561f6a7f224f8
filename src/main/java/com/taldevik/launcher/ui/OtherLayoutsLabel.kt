/*
 * Shows, inside a row, a label counting the other saved input layouts, with a hide or show wording
 * chosen by the showOther flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.SavedInputLayout

@Composable
private fun RowScope.OtherLayoutsLabel(other: List<SavedInputLayout>, showOther: MutableState<Boolean>) {
    // The count argument is other.size, so an empty list shows zero; showOther is only read here,
    // never changed.
    Text(stringResource(if (showOther.value) R.string.input_hide_other_layouts else R.string.input_other_layouts, other.size))
}
