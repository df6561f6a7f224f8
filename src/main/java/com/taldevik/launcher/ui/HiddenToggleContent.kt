/*
 * Returns a composable lambda that reads showHidden.value each time it runs, so the icon, its
 * description and its tint always match the current state. Clicking flips that state, which
 * changes the button on the next recomposition.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.R
import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Toggle button that shows or hides hidden files and stores the choice in the preferences.
internal fun HiddenToggleContent(
    colors: ColorScheme,
    prefs: SharedPreferences,
    showHidden: MutableState<Boolean>,
): @Composable () -> Unit = {
    val icon = if (showHidden.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
    val desc = stringResource(if (showHidden.value) R.string.fm_hide_hidden else R.string.fm_show_hidden)
    val iconTint = if (showHidden.value) colors.primary else colors.onSurfaceVariant
    val onClick = remember(prefs) {
        {
            // The state is flipped before it is saved, so the stored value is the new one: false
            // becomes true, and true is written under "show_hidden".
            showHidden.value = !showHidden.value
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the click does not wait on storage.
            prefs.edit().putBoolean("show_hidden", showHidden.value).apply()
        }
    }
    SmallIconButton(icon, desc, iconTint, onClick)
}
