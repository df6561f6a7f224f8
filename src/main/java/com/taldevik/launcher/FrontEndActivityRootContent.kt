/*
 * Builds the activity's root layout: a full-size FocusGlideHost with test tags exposed, hosting
 * FrontEndActivityScreenContent.
 */
package com.taldevik.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.taldevik.launcher.ui.FocusGlideHost
import com.taldevik.launcher.ui.exposeTestTags
import com.taldevik.launcher.ui.localFrost
import com.taldevik.launcher.ui.localPalette

@Composable
internal fun FrontEndActivity.RootContent() {
    val palette = localPalette.current
    val frostColor = localFrost.current
    // The background is painted only once frost is prepared, using the local frost color or, when
    // that is null, the palette background.
    FocusGlideHost(
        modifier = Modifier
            .fillMaxSize()
            .then(if (frost.prepared) Modifier.background(frostColor ?: palette.background) else Modifier)
            .exposeTestTags(),
        content = FrontEndActivityScreenContent(this),
    )
}
