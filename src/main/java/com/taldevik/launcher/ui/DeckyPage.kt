/*
 * Renders the Decky loader settings: a status group with install or update state, enable toggle,
 * release channel and progress, and, once a loader version is installed, a plugin group with
 * Installed, Store and Zip tabs. Every screen reads its data from one ModeSettings snapshot and
 * sends every change through ModeSettingsActions callbacks, so these composables keep only local
 * UI state such as the open tab, search text and page size. A single idle flag, computed once in
 * DeckyGroups and passed down, disables mutating buttons while a stage runs or a session is live.
 * The store tab filters and sorts the listing through deckyStoreMatches and shows it in pages, and
 * both plugin lists draw their entries with the shared PluginRow layout.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.DeckyStore
import java.util.Locale

/** How many store plugins render before "Show more"; each press adds this
 *  many more. */
private const val STORE_PAGE = 30

/**
 * Store search: every whitespace-separated token of the lowercased query must
 * occur in the plugin's name, author, description or tags. Results are sorted
 * by downloads, most downloaded first.
 */
fun deckyStoreMatches(plugins: List<DeckyStore.Plugin>, query: String): List<DeckyStore.Plugin> {
    // Splitting on runs of whitespace after trimming gives, for "  Fan  Control ", the tokens
    // ["fan", "control"]. A blank query yields no tokens, so the all() check below passes for
    // every plugin and the whole listing comes back sorted.
    val tokens = query.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Matching is by plain substring, so the token "fan" also matches "fantastic"; the order of
    // tokens does not matter.
    return plugins.filter { p ->
        val hay = "${p.name} ${p.author} ${p.description} ${p.tags.joinToString(" ")}"
            .lowercase(Locale.ROOT)
        // Tokens never contain whitespace and the fields are joined with spaces, so one token can
        // never match across the boundary between two fields.
        tokens.all { hay.contains(it) }
    }.sortedByDescending { it.downloads }
}

/**
 * Shows the loader status group first; the plugin group below it appears only once a loader
 * version is recorded as installed.
 */
@Composable
fun DeckyGroups(
    s: ModeSettings,
    a: ModeSettingsActions,
    host: MenuHost,
) {
    // Mutating actions stay disabled while a stage runs or a session is live.
    val idle = s.deckyStage == null && !s.deckySessionRunning
    SettingsGroup(stringResource(R.string.mode_decky_loader)) {
        // An update is offered when the installed tag differs from the latest
        // release tag.
        val update = (s.deckyInstalled != null && s.deckyLatestRelease != null
            && s.deckyInstalled != s.deckyLatestRelease!!.version)
        // A running stage's text takes precedence over everything else. The when branches are
        // order-sensitive: the "ready" case must come before the plain "none" case, and the update
        // check must run only after both values are known to be present.
        val status = s.deckyStage ?: when {
            s.deckyChecking -> stringResource(R.string.mode_decky_checking)
            s.deckyInstalled == null && s.deckyLatestRelease != null ->
                stringResource(R.string.mode_decky_ready, s.deckyLatestRelease!!.version)
            s.deckyInstalled == null -> stringResource(R.string.mode_decky_none)
            s.deckyLatestRelease == null -> stringResource(R.string.mode_decky_installed, s.deckyInstalled)
            update -> stringResource(R.string.mode_decky_update, s.deckyLatestRelease!!.version)
            else -> stringResource(R.string.mode_decky_current, s.deckyInstalled)
        }
        // The status row takes its action buttons as trailing content, and the update flag
        // computed above is passed along so the buttons agree with the status text.
        SettingsRow(stringResource(R.string.decky_status), status) {
            DeckyGroupsContent(s, update, a, idle)
        }
        // Enable toggle shows once anything is installed.
        if (s.deckyInstalled != null) {
            // The toggle shares the idle gate, so Decky cannot be switched on or off while a stage
            // or session is running.
            ToggleRow(host, "decky-enabled", stringResource(R.string.decky_enable), null,
                s.deckyEnabled, idle, onChange = a.onDeckyEnabled)
        }
        // The testing channel is only listed while it is the current choice.
        val branchOptions = listOf(
            0 to stringResource(R.string.decky_channel_stable),
            1 to stringResource(R.string.decky_channel_prerelease),
        ) + if (s.deckyBranch == 2) {
            // Once the user picks stable or prerelease, the testing option drops out of the list
            // and cannot be chosen again from here.
            listOf(2 to stringResource(R.string.decky_channel_testing))
        } else emptyList()
        // The value 2 is only offered while it is the current branch, so ChoiceRow always finds
        // the current value among its options.
        ChoiceRow(host, "decky-channel", stringResource(R.string.decky_release_channel),
            null, branchOptions, s.deckyBranch, enabled = idle,
            onChange = a.onDeckyBranch)
        // Progress bar while a running stage reports a percentage.
        if (s.deckyStage != null && s.deckyPercent >= 0) {
            // The percent is on a 0 to 100 scale, so 45 draws a bar at 0.45. A negative percent
            // means no bar is shown, even while the stage text is displayed.
            LinearProgressIndicator(
                progress = { s.deckyPercent / 100f },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
    // The early return skips the plugin group entirely, including its remembered tab state, until
    // a loader version is installed.
    if (s.deckyInstalled == null) return
    // rememberSaveable so the open tab survives configuration changes.
    val tab = rememberSaveable { mutableStateOf(DeckyTab.INSTALLED) }
    SettingsGroup(stringResource(R.string.mode_decky_plugins)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Equal-width tabs.
            TabChip(
                stringResource(R.string.decky_tab_installed, s.deckyPlugins.size),
                selected = tab.value == DeckyTab.INSTALLED,
                modifier = Modifier.weight(1f)) { tab.value = DeckyTab.INSTALLED }
            TabChip(stringResource(R.string.decky_tab_store),
                selected = tab.value == DeckyTab.STORE,
                modifier = Modifier.weight(1f)) { tab.value = DeckyTab.STORE }
            TabChip(stringResource(R.string.decky_tab_zip),
                selected = tab.value == DeckyTab.ZIP,
                modifier = Modifier.weight(1f)) { tab.value = DeckyTab.ZIP }
        }
        // Opening the store tab loads the listing if it isn't there yet.
        LaunchedEffect(tab.value) {
            when (tab.value) {
                DeckyTab.STORE -> {
                    if (s.deckyStore == null && !s.deckyStoreFailed) a.onDeckyStoreRefresh()
                }
                DeckyTab.INSTALLED, DeckyTab.ZIP -> {}
            }
        }
        when (tab.value) {
            DeckyTab.INSTALLED -> InstalledPlugins(s, a, idle)
            DeckyTab.STORE -> PluginStore(s, a, idle)
            // The Zip tab has no list of its own, only a hint row whose trailing content is the
            // install-from-zip button.
            DeckyTab.ZIP -> SettingsRow(stringResource(R.string.decky_tab_zip),
                stringResource(R.string.mode_decky_plugins_hint)) {
                DeckyInstallZipButton(s, idle, a)
            }
        }
    }
}

/** Installed tab body: one row per plugin, removal confirms by name; the
 *  footer notes that changes apply next session. */
@Composable
private fun InstalledPlugins(
    settings: ModeSettings,
    a: ModeSettingsActions,
    idle: Boolean,
) {
    // The plugin waiting for confirmation is held with plain remember, so an open confirmation is
    // not restored after the activity is recreated.
    val confirm = remember { mutableStateOf<DeckyStore.Installed?>(null) }
    // The empty message and the loop below are independent; with no plugins the loop draws nothing
    // and only this text appears.
    if (settings.deckyPlugins.isEmpty()) {
        Text(stringResource(R.string.decky_none_installed),
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp)
    }
    for (plugin in settings.deckyPlugins) {
        // Installed plugins are linked to store entries by exact name. With no listing loaded or
        // no matching name, the row has no thumbnail and no update hint.
        val listed = settings.deckyStore?.firstOrNull { it.name == plugin.name }
        // The store entry is kept only when DeckyStore reports an update for it, so update is
        // non-null only in that case.
        val update = listed?.takeIf { DeckyStore.updateAvailable(plugin, it) }
        val subtitle = listOf(
            plugin.version, plugin.author,
        ).filter { it.isNotBlank() }.joinToString(" · ") +
            (update?.latest?.let { " · " + stringResource(R.string.decky_update_to,
                it.name) } ?: "")
        PluginRow(
            title = plugin.name,
            subtitle = subtitle,
            imageUrl = listed?.imageUrl.orEmpty(),
        ) {
            // The button shows the short remove label, while assistive technology reads the full
            // confirmation question that names the plugin.
            subRowButton(stringResource(R.string.decky_remove_confirm, plugin.name),
                stringResource(R.string.settings_remove), enabled = idle,
                modifier = Modifier.testTag("decky-remove-${plugin.name}"), onClick = {
                confirm.value = plugin
            })
        }
    }
    // The note is shown only when there is at least one plugin, because it describes changes to
    // that list.
    if (settings.deckyPlugins.isNotEmpty()) Text(
        stringResource(R.string.decky_changes_next_session),
        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
    )
    // Both buttons clear the pending plugin first, so the dialog closes. Confirming then passes
    // the captured plugin to onDeckyRemove, which works even though the state is already null.
    confirm.value?.let { plugin ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = { TextButton(onClick = {
                confirm.value = null
                a.onDeckyRemove(plugin)
            }) { Text(stringResource(R.string.setup_yes)) } },
            dismissButton = { TextButton(onClick = {
                confirm.value = null
            }) { Text(stringResource(R.string.setup_no)) } },
            title = { Text(stringResource(R.string.decky_remove_confirm,
                plugin.name)) },
            text = { Text(stringResource(R.string.decky_changes_next_session)) },
        )
    }
}

/** Plugin store: search plus the store listing, paged STORE_PAGE at a time
 *  through "Show more". */
@Composable
private fun PluginStore(
    settings: ModeSettings,
    a: ModeSettingsActions,
    idle: Boolean,
) {
    // The query and the page size survive recreation, but the open search dialog (editing) does
    // not.
    val query = rememberSaveable { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val shown = rememberSaveable { mutableIntStateOf(STORE_PAGE) }
    val store = settings.deckyStore
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping the search row opens a text entry dialog.
            Box(Modifier.weight(1f)) {
                ListRow(false, false, true,
                    onClick = { editing.value = true }) { _ ->
                    Icon(Icons.Filled.Search, null,
                        Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        if (query.value.isEmpty()) stringResource(R.string.decky_store_search)
                        else query.value,
                        Modifier.weight(1f),
                        color = if (query.value.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onBackground,
                        fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Clearing the query also resets the page size, so the unfiltered list starts again at
            // its first STORE_PAGE entries.
            if (query.value.isNotEmpty()) SecondaryButton(
                stringResource(R.string.boot_movie_repo_clear), true, true, onClick = {
                query.value = ""
                shown.intValue = STORE_PAGE
            })
        }
        // The working text shows while no listing is present and no failure is recorded. A
        // recorded failure shows the retry row instead of results.
        if (store == null && !settings.deckyStoreFailed) Text(stringResource(R.string.common_working),
            Modifier.padding(vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        else if (store == null || settings.deckyStoreFailed) Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This branch also runs when a listing is present but a failure is recorded, so a
            // stale listing is hidden behind the retry row until a refresh clears the failure.
            Text(stringResource(R.string.decky_store_failed),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp)
            SecondaryButton(stringResource(R.string.boot_movie_repo_retry), true, true,
                onClick = { a.onDeckyStoreRefresh() })
        } else {
            // The match list is recomputed only when the listing or the query changes; pressing
            // "Show more" changes just the page size and reuses this result.
            val matches = remember(store, query.value) {
                deckyStoreMatches(store, query.value)
            }
            if (matches.isEmpty()) Text(
                stringResource(R.string.decky_store_empty),
                Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )
            // Only the first shown entries are drawn. For example, with 75 matches and a page size
            // of 30, 30 rows appear and the button offers 45 more; one press shows 60 with 15
            // left, and a second press raises the limit to 90, which hides the button.
            for (plugin in matches.take(shown.intValue)) {
                // An installed plugin counts as this store entry when the names are equal. The
                // first() call below cannot throw because it runs only when this any() is true; if
                // names repeat, the first installed one is used.
                val installed = settings.deckyPlugins.any { it.name == plugin.name }
                // Current: installed and no update available.
                val current = installed && !DeckyStore.updateAvailable(
                    settings.deckyPlugins.first { it.name == plugin.name }, plugin)
                // The store subtitle leads with the latest release name, and any blank field is
                // dropped along with its separator.
                val subtitle = listOf(
                    plugin.latest?.name.orEmpty(),
                    plugin.author, plugin.description,
                ).filter { it.isNotBlank() }.joinToString(" · ")
                PluginRow(plugin.name, subtitle, plugin.imageUrl) {
                    // The label follows the state: "installed" when current, "update" when
                    // installed but outdated, and "install" otherwise. The same
                    // onDeckyStoreInstall callback handles both installing and updating.
                    val action = when {
                        current -> stringResource(R.string.setup_installed)
                        installed -> stringResource(R.string.common_update)
                        else -> stringResource(R.string.boot_movie_repo_install)
                    }
                    // An entry that is installed and current stays disabled even when idle, so
                    // reinstalling the same version is not offered here.
                    SecondaryButton(action, idle && !current, true,
                        modifier = Modifier.testTag("decky-store-${plugin.name}"),
                        onClick = { a.onDeckyStoreInstall(plugin) })
                }
            }
            // The count shown on the button is the number of matches still hidden beyond the
            // current page size.
            if (matches.size > shown.intValue)
                SecondaryButton(stringResource(R.string.decky_store_more,
                    matches.size - shown.intValue), true, true, onClick = {
                    shown.intValue += STORE_PAGE
                })
        }
    }
    // Saving the search resets the page size, so a new result set always starts at one page.
    if (editing.value) {
        com.taldevik.launcher.ui.TextEntryDialog(
            title = stringResource(R.string.decky_store_search),
            initial = query.value,
            onSave = { text ->
                query.value = text
                shown.intValue = STORE_PAGE
                editing.value = false
            },
            onDismiss = { editing.value = false },
        )
    }
}

/** One package row: thumbnail + title/subtitle over a full-width action. */
@Composable
private fun PluginRow(
    title: String,
    subtitle: String,
    imageUrl: String,
    action: @Composable () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A width of 96dp with a 16:9 ratio gives a 54dp-tall frame. Its dark background shows
            // whenever there is no image URL and while the image is still loading.
            Box(
                Modifier.width(96.dp).aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0E1218)),
            ) {
                // Crop fills the 16:9 frame, so thumbnails with other proportions are cut at the
                // edges instead of being letterboxed.
                if (imageUrl.isNotEmpty()) AsyncImage(
                    model = imageUrl,
                    // The title text beside it names the plugin; the
                    // thumbnail is decorative.
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The weight lets the text column take the space left after the thumbnail, so long
            // titles end in an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // The action sits on its own full-width line below the text, aligned to the end.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            action()
        }
    }
}

/** Actions of the Decky status row: install, check or update. */
@Composable
private fun DeckyStatusContent(
    s: ModeSettings,
    update: Boolean,
    a: ModeSettingsActions,
    idle: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The branches are checked in order: no install, then no known release, then an update,
        // then the up-to-date case. Only that last check button is gated on the check not already
        // running rather than on idle, so it stays usable while a session is live.
        when {
            s.deckyInstalled == null -> SecondaryButton(
                stringResource(if (s.deckyLatestRelease != null) R.string.common_install
                    else R.string.common_check_for_update), idle, true,
                onClick = { a.onDeckyInstall(s.deckyLatestRelease) })
            s.deckyLatestRelease == null -> SecondaryButton(
                stringResource(R.string.action_check), idle, true,
                onClick = { a.onDeckyCheck() })
            // The non-null assertion relies on the update flag, which is true only when a latest
            // release is present.
            update -> SecondaryButton(
                stringResource(R.string.mode_decky_update_button,
                    s.deckyLatestRelease!!.version), idle, true,
                onClick = { a.onDeckyInstall(s.deckyLatestRelease) })
            else -> SecondaryButton(
                stringResource(R.string.action_check), !s.deckyChecking, true,
                onClick = { a.onDeckyCheck() })
        }
    }
}

/** A plugin row's compact action: [label] on the button, [description] read out for it. */
@Composable
private fun subRowButton(
    description: String,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The semantics modifier is added to the caller's modifier, so a testTag passed in is kept,
    // and the longer description replaces the visible label for assistive technology.
    SecondaryButton(
        label,
        enabled = enabled,
        compact = true,
        modifier = modifier.semantics { contentDescription = description },
        onClick = onClick,
    )
}
