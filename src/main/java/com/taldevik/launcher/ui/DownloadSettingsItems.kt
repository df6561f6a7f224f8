/*
 * Builds the download section from FrontEndState: a source choice, then rows that depend on that
 * source, then the proxy row. Choices go to FrontEndActions callbacks. The prefix and proxy edit
 * buttons only set the MutableState flags owned by the caller to true, and whatever reads those
 * flags decides what happens next.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.DownloadSource

@Composable
internal fun ColumnScope.DownloadSettingsItems(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    editDownloadPrefixDelegate: MutableState<Boolean>,
    editDownloadProxyDelegate: MutableState<Boolean>,
) {
    ChoiceRow(
        host = host,
        key = "download-source",
        title = stringResource(R.string.setup_download_source),
        hint = null,
        options = listOf(
            "auto" to stringResource(R.string.setup_download_source_auto),
            "direct" to stringResource(R.string.setup_download_source_direct),
            "mirror" to stringResource(R.string.setup_download_source_mirror),
            "custom" to stringResource(R.string.setup_download_source_custom)
        ),
        selected = state.downloadSource,
        onChange = actions.onDownloadSource
    )
    // The mirror picker appears only for the "mirror" source, and each mirror's host serves as
    // both the stored value and the label.
    if (state.downloadSource == "mirror") {
        ChoiceRow(
            host = host,
            key = "download-mirror",
            title = stringResource(R.string.setup_download_mirror),
            hint = null,
            options = DownloadSource.MIRRORS.map { mirror -> mirror.host to mirror.host },
            selected = state.downloadMirror,
            onChange = actions.onDownloadMirror
        )
    }
    // An empty prefix is passed as null, so the row gets no value instead of a blank string.
    if (state.downloadSource == "custom") {
        ActionRow(
            title = stringResource(R.string.setup_download_prefix),
            value = state.downloadPrefix.ifEmpty { null },
            actionLabel = stringResource(R.string.mode_sgdb_edit),
            onClick = { editDownloadPrefixDelegate.value = true }
        )
    }
    // The proxy row appears for every source and turns an empty value into null, just as the
    // prefix row does.
    ActionRow(
        title = stringResource(R.string.setup_download_proxy),
        value = state.downloadProxy.ifEmpty { null },
        actionLabel = stringResource(R.string.mode_sgdb_edit),
        onClick = { editDownloadProxyDelegate.value = true }
    )
}
