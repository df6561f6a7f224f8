/*
 * Lists the three library preview variants as UI zoo action rows. A click closes the zoo, stores
 * the variant in DevPreview.library and raises DevPreview.openLibrary.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import java.util.Locale

internal fun interface UiZooLibraryRows {
    @Composable
    fun ColumnScope.invoke()
}

/**
 * Every row shares the show text as its action label, and each click lambda is remembered per
 * variant. Tags follow zoo-library- plus the lowercased name, so SIGNED_OUT gives
 * zoo-library-signed_out.
 */
internal fun UiZooLibraryRows(show: String, close: () -> Unit) = UiZooLibraryRows {
    listOf(
        LibraryPreview.NOTHING_INSTALLED to R.string.dev_preview_library_nothing_installed,
        LibraryPreview.SIGNED_OUT to R.string.dev_preview_library_signed_out,
        LibraryPreview.SAMPLE to R.string.dev_preview_library_sample,
    ).forEach { (variant, label) ->
        ActionRow(
            title = stringResource(label),
            null,
            actionLabel = show,
            onClick = remember(variant) {
                {
                    // The caller's close runs before either preview field is written.
                    close()
                    DevPreview.library = variant
                    // The open flag is raised only after the variant has been stored, in the same
                    // click.
                    DevPreview.openLibrary = true
                }
            },
            modifier = Modifier.testTag("zoo-library-" + variant.name.lowercase(Locale.ROOT)),
        )
    }
}
