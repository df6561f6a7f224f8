package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * One row per matching [SettingsEntry]. An entry with a [SettingsEntry.section] or a [SettingsEntry.tab]
 * gets an [ActionRow] that jumps there; any other entry falls back to a [SettingsRow] showing its
 * breadcrumb path. When the [firstToOpen] entry is an action row, it carries the [first] focus request.
 */
@Composable
internal fun ColumnScope.SettingsSearchEntries(
    entries: List<SettingsEntry>,
    firstToOpen: SettingsEntry?,
    first: FocusRequester,
    onSearched: () -> Unit,
    onOpen: (SettingsSection) -> Unit,
    ctx: Context,
) {
    for (entry in entries) {
        val within = entry.within?.let { stringResource(it) }
        val label = stringResource(entry.title)
        val section = entry.section
        val tab = entry.tab
        // Identity, not equality: only the exact firstToOpen instance gets the focus request, even
        // if another entry is equal.
        val modifier = if (entry === firstToOpen) Modifier.focusRequester(first) else Modifier
        when {
            // Only a tab without a section switches the rail tab; an entry with both takes the
            // section branch below.
            section == null && tab != null -> ActionRow(
                label,
                within,
                stringResource(R.string.store_open),
                onClick = {
                    onSearched()
                    SettingsJump.to(label)
                    if (tab == "more") MoreTabs.editing = true
                    if (tab == "downloads") DownloadsNav.showSettings = true
                    RailRequest.key = tab
                },
                modifier = modifier,
            )
            section != null -> ActionRow(
                label,
                within,
                stringResource(R.string.store_open),
                onClick = {
                    onSearched()
                    SettingsJump.to(label)
                    onOpen(section)
                },
                modifier = modifier,
            )
            else -> {
                val path = entry.path(ctx)
                // Dropping the last path element leaves only the parent breadcrumb; a one-element
                // path gives an empty subtitle, and clicking does nothing.
                SettingsRow(label, path.dropLast(1).joinToString(" › ")) {}
            }
        }
    }
}
