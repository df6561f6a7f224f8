/*
 * Draws a small back-arrow icon button labelled from a string resource and tinted with the
 * scheme's onBackground color.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Back arrow of the editor: runs onBack, then close. */
@Composable internal fun AddedGameEditorBackButton(colors: ColorScheme,
	onBack: () -> Unit, close: () -> Unit) {
	// The auto-mirrored icon flips the arrow in right-to-left layouts.
	SmallIconButton(Icons.AutoMirrored.Filled.ArrowBack,
								stringResource(R.string.common_back), colors.onBackground) {
		onBack()
		// No check sits between the two calls, so close follows onBack on every click.
		close()
	}
}
