/*
 * Draws two rows for the preview tools group. The first is an action row that sets DevPreview.zoo
 * to true. The second is a toggle whose checked state comes from DevPreview.shortcuts and whose
 * changes go through DevPreview.setShortcuts with the stored Context.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * Rows of the preview tools group: the UI zoo launcher and the preview shortcuts toggle.
 * Caller wraps this in the group.
 */
internal class DevPreviewRows(
    private val host: MenuHost,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        // remember with no keys keeps one lambda across recompositions, so onClick stays stable.
        // This row only ever sets the zoo flag to true.
        ActionRow(
            title = stringResource(R.string.dev_ui_zoo),
            hint = stringResource(R.string.dev_ui_zoo_hint),
            actionLabel = stringResource(R.string.dev_ui_zoo_open),
            onClick = remember { { DevPreview.zoo = true } },
            modifier = Modifier.testTag("dev-ui-zoo"),
            showDivider = true,
        )
        // Keyed on ctx, so the lambda is rebuilt only when the Context changes. The trailing Unit
        // makes the lambda return Unit whatever setShortcuts returns.
        ToggleRow(
            host = host,
            key = "preview-shortcuts",
            label = stringResource(R.string.dev_preview_shortcuts),
            hint = stringResource(R.string.dev_preview_shortcuts_hint),
            checked = DevPreview.shortcuts,
            showDivider = true,
            onChange = remember(ctx) {
                { b: Boolean -> DevPreview.setShortcuts(ctx, b); Unit }
            },
        )
    }
}
