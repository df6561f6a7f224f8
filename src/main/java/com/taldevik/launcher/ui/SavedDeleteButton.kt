/*
 * Renders a compact secondary button that hands the saved page's file to the caller's delete
 * callback when clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.session.GuideLibrary
import java.io.File

/** The delete button for one saved page. */
@Composable
fun SavedDeleteButton(
    delete: String,
    onDelete: (File) -> Unit,
    page: GuideLibrary.Saved,
) {
    // The test tag is fixed, so every saved page's button carries the same tag and tests cannot
    // tell them apart by tag alone.
    SecondaryButton(
        label = delete,
        compact = true,
        modifier = Modifier.testTag("guides-saved-delete"),
        onClick = { onDelete(page.file) },
    )
}
