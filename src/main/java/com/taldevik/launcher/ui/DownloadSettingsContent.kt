/*
 * Renders the download settings group from plain state strings. The source picker and the proxy
 * row are always shown, the mirror picker only when the source is "mirror", and the prefix row
 * only when it is "custom". Picker changes go straight to the matching action callbacks. The Edit
 * buttons only set the caller's MutableState flags to true, so the caller that owns those flags
 * decides what editing looks like and must reset them.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource

@Composable
internal fun DownloadSettingsContent(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    editDownloadPrefix: MutableState<Boolean>,
    editDownloadProxy: MutableState<Boolean>,
) {
    SettingsGroup(stringResource(R.string.setup_group_download)) {
        ChoiceRow(
            host,
            "download-source",
            stringResource(R.string.setup_download_source),
            null,
            options =
                listOf(
                    "auto" to stringResource(R.string.setup_download_source_auto),
                    "direct" to stringResource(R.string.setup_download_source_direct),
                    "mirror" to stringResource(R.string.setup_download_source_mirror),
                    "custom" to stringResource(R.string.setup_download_source_custom),
                ),
            selected = state.downloadSource,
            onChange = actions.onDownloadSource,
        )
        // Each mirror's host serves as both key and label, so state.downloadMirror holds a host
        // string.
        if (state.downloadSource == "mirror") {
            ChoiceRow(
                host,
                "download-mirror",
                stringResource(R.string.setup_download_mirror),
                null,
                options = DownloadSource.MIRRORS.map { it.host to it.host },
                selected = state.downloadMirror,
                onChange = actions.onDownloadMirror,
            )
        }
        if (state.downloadSource == "custom") {
            ActionRow(
                stringResource(R.string.setup_download_prefix),
                state.downloadPrefix.ifEmpty { null },
                stringResource(R.string.mode_sgdb_edit),
                { editDownloadPrefix.value = true },
            )
        }
        // The proxy applies to every source, so this row sits outside the source checks.
        ActionRow(
            stringResource(R.string.setup_download_proxy),
            state.downloadProxy.ifEmpty { null },
            stringResource(R.string.mode_sgdb_edit),
            { editDownloadProxy.value = true },
        )
    }
}
