/*
 * Draws a small icon button whose look tracks a caller-owned show-hidden state and whose click
 * flips it. Because the MutableState is shared, any composable reading it recomposes on the flip.
 * The new value is also saved to SharedPreferences under "show_hidden".
 */
package com.taldevik.launcher.ui

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

// Toolbar button that toggles whether hidden files are listed and stores the choice.
internal class ExePickerDialogHiddenToggleIcon(
    private val colors: ColorScheme,
    private val prefs: SharedPreferences,
    private val showHidden: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is read once, so icon, description and tint agree: when true the button shows
        // VisibilityOff, the fm_hide_hidden text and the primary tint.
        val hiddenEnabled = showHidden.value
        val sIcon = if (hiddenEnabled) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility
        val sDescription = stringResource(
            if (hiddenEnabled) R.string.fm_hide_hidden else R.string.fm_show_hidden,
        )
        val sTint = if (hiddenEnabled) colors.primary else colors.onSurfaceVariant
        // Keyed on prefs, the same lambda is kept across recompositions until the preferences
        // instance changes.
        val onClick = remember(prefs) {
            {
                showHidden.value = !showHidden.value
                // The value is read after the flip, so false becomes true and true is stored;
                // apply() commits without blocking.
                prefs.edit().putBoolean("show_hidden", showHidden.value).apply()
            }
        }
        SmallIconButton(sIcon, sDescription, sTint, onClick)
    }
}
