/*
 * Imports an input layout from a document. It reads the text on the IO dispatcher and converts it
 * with InputLayoutFile.import, sized to the target role's display. It then stores the result in
 * the library and opens the source page.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLayoutFile
import com.taldevik.launcher.input.InputLayoutScreen
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.SavedInputLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importInputLayout(
    context: Context,
    target: InputRole,
    uri: Uri,
    layout: SavedInputLayout?,
    error: MutableState<String?>,
    profileId: MutableState<String>,
    onChanged: () -> Unit,
    library: MutableState<InputLibrary>,
    host: MenuHost,
    page: MutableState<InputPage>
) {
    // A missing text and a failed conversion both end in the import-failed message below.
    val text = withContext(Dispatchers.IO) { readLayoutFile(context, uri) }
    val metrics = inputDisplayMetrics(context, target)
    val imported = text?.let { value ->
        val name = layoutFileName(context, uri) ?: context.getString(R.string.ctrl_layout)
        // Only the primary role maps to the main screen; every other role maps to the secondary
        // screen.
        val screen = if (target == InputRole.PRIMARY) {
            InputLayoutScreen.MAIN
        } else {
            InputLayoutScreen.SECONDARY
        }
        // The current layout's style is reused if there is one, otherwise the default style
        // applies.
        InputLayoutFile.import(
            context,
            value,
            name,
            screen,
            layout?.style ?: InputSurfaceStyle(),
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.density
        )
    }
    if (imported == null) {
        error.value = context.getString(R.string.input_layout_import_failed)
        return
    }
    // The pair's first item is added as a layout and chosen by id for this profile and role; its
    // second item is added as a preset.
    val ok = update(context, onChanged, library, error) { item ->
        item.withLayout(imported.first)
            .withPreset(imported.second)
            .chooseLayout(profileId.value, target, imported.first.id)
    }
    // The source page opens only when the update reports success.
    if (ok) go(host, page, InputPage.SOURCE)
}
