/*
 * Renders a storage report as grouped rows, each showing a formatted size and an action button:
 * games, store games and kept prefixes; leftovers; tools; components; and desktop apps together
 * with system caches and checkouts. Groups with no entries are left out. Destructive buttons get
 * one of seven nullable holders, and setting a holder opens the matching ConfirmDialog at the end.
 * That dialog's confirm runs the StorageState operation, and its dismiss sets the holder back to
 * null. The tool rows, the leftovers total row and the system cache rows get no holder, so they
 * never open these dialogs.
 */
package com.taldevik.launcher.ui

import android.text.format.Formatter
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.CheckoutUsage
import com.taldevik.launcher.storage.ComponentUsage
import com.taldevik.launcher.storage.FlatpakUsage
import com.taldevik.launcher.storage.GameUsage
import com.taldevik.launcher.storage.KeptPrefix
import com.taldevik.launcher.storage.Leftover
import com.taldevik.launcher.storage.PrefixOwner
import com.taldevik.launcher.storage.StorageReport
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.storage.StoreGameUsage
import com.taldevik.launcher.stores.download.DownloadQueue

/**
 * The report's items, one row each with its size and its button; a removal asks first through
 * [ConfirmDialog], fed by the buttons' confirm states.
 */
@Composable
internal fun StorageItems(r: StorageReport, busy: Boolean) {
    val ctx = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    // Formats a byte count as a short, localized size string; every row and dialog shares this
    // lambda.
    val size = { bytes: Long -> Formatter.formatShortFileSize(ctx, bytes) }
    // Each holder is remembered across recompositions, and a non-null value keeps its dialog on
    // screen. Several holders can be set at once, and each then shows its own dialog.
    val prefix = remember { mutableStateOf<GameUsage?>(null) }
    val leftover = remember { mutableStateOf<Leftover?>(null) }
    val kept = remember { mutableStateOf<KeptPrefix?>(null) }
    val store = remember { mutableStateOf<List<StoreGameUsage>?>(null) }
    val component = remember { mutableStateOf<ComponentUsage?>(null) }
    val app = remember { mutableStateOf<FlatpakUsage?>(null) }
    val checkout = remember { mutableStateOf<CheckoutUsage?>(null) }

    // The heading counts local and store games but not kept prefixes. Kept prefixes alone still
    // show the group, so 0 games with 2 kept prefixes gives a heading in its zero form.
    val games = r.games.size + r.storeGames.size
    if (games + r.kept.size > 0) SettingsGroup(pluralStringResource(R.plurals.storage_games_installed, games, games)) {
        r.games.forEach { g -> SettingsRow(g.name, size(g.data)) { GameDataViewPrefixButtons(busy, g, ctx, prefix) } }
        // Store game sizes are clamped at zero before formatting, so a negative figure shows as "0
        // B".
        r.storeGames.forEach { g ->
            SettingsRow(g.game.sidecar.title, size(StorageState.storeBytes(g).coerceAtLeast(0))) {
                // The store holder takes a list, so one confirmation can cover a batch of store
                // games.
                StoreGameUninstallButton(StorageState.storeBatch, busy, DownloadQueue.isActive(g.game.key), g, store).Content()
            }
        }
        // A prefix something still claims is reset (made again on next use); an unclaimed one is removed.
        r.kept.forEach { k ->
            SettingsRow(k.name ?: k.dir.name, size(k.bytes)) {
                // The button is disabled while busy, or when StorageState.keptRemovable rejects
                // this prefix for this report.
                GameDataViewKeptPrefixButton(k.owner != PrefixOwner.UNKNOWN, busy || !StorageState.keptRemovable(r, k), k, kept)
            }
        }
    }
    if (r.leftovers.isNotEmpty()) SettingsGroup(pluralStringResource(R.plurals.storage_item_leftovers_detail, r.leftovers.size, r.leftovers.size)) {
        // The first row sums every leftover, so leftovers of 200 MB and 50 MB show 250 MB. Its
        // clean-all button gets no holder.
        SettingsRow(size(r.leftovers.sumOf { it.bytes })) { GameDataViewCleanLeftoversButton(busy, ctx) }
        // A leftover with no name is labelled by its appId.
        r.leftovers.forEach { l -> SettingsRow(l.name ?: l.appId.toString(), size(l.bytes)) { GameDataViewRemoveLeftoverButton(busy, l, leftover) } }
    }
    if (r.tools.isNotEmpty()) SettingsGroup(pluralStringResource(R.plurals.storage_tools_count, r.tools.size, r.tools.size)) {
        r.tools.forEach { t ->
            SettingsRow(t.name, size(t.bytes)) {
                ToolStateTag(t, pal, colors).Content()
                // The removal lambda calls StorageState.removeTool directly with an empty
                // completion callback. ToolRemoveSlot also receives SessionState.running.
                ToolRemoveSlot(t, SessionState.running, { StorageState.removeTool(ctx, it) {} }, colors)
            }
        }
    }
    if (r.components.isNotEmpty()) SettingsGroup(pluralStringResource(R.plurals.storage_components_count, r.components.size, r.components.size)) {
        r.components.forEach { c -> SettingsRow("${c.comp} ${c.version}", size(c.bytes)) { ComponentUsageRemoveButton(c, busy, component) } }
    }
    // The desktop's apps, and the system's caches and checkouts beside them.
    val desktop = r.flatpakApps.size
    // The group shows when any of the three lists has entries, but its heading counts only the
    // desktop apps.
    if (desktop + r.systemCaches.size + r.checkouts.size > 0) SettingsGroup(pluralStringResource(R.plurals.storage_desktop_apps, desktop, desktop)) {
        r.flatpakApps.forEach { a -> SettingsRow(a.name, size(a.bytes)) { DesktopViewUninstallButton(busy, a, app) } }
        r.systemCaches.forEach { c -> SettingsRow(c.kind.name, size(c.bytes)) { SystemCacheClearButton(busy, ctx, c).Content() } }
        r.checkouts.forEach { c -> SettingsRow(c.dir.name, size(c.bytes)) { SystemCheckoutRemoveButton(busy, c, checkout).Content() } }
    }

    // These labels are read once and shared by every dialog below.
    val remove = stringResource(R.string.storage_remove)
    val uninstall = stringResource(R.string.storage_uninstall)
    val reset = stringResource(R.string.storage_reset_prefix)
    // The prefix dialog shows g.prefix, while the game's row shows g.data, so the two sizes can
    // differ.
    prefix.value?.let { g -> ConfirmDialog(g.name, size(g.prefix), reset, { StorageState.resetPrefix(ctx, g) }) { prefix.value = null } }
    leftover.value?.let { l -> ConfirmDialog(l.name ?: l.appId.toString(), size(l.bytes), remove, { StorageState.removeLeftover(ctx, l) }) { leftover.value = null } }
    // The confirm label switches between reset and remove to match the row button, but both
    // choices call StorageState.resetKept.
    kept.value?.let { k ->
        ConfirmDialog(k.name ?: k.dir.name, size(k.bytes), if (k.owner != PrefixOwner.UNKNOWN) reset else remove, { StorageState.resetKept(ctx, k) }) { kept.value = null }
    }
    // The heading is the uninstall label, and the detail is the titles joined with commas, such as
    // "Alpha, Beta".
    store.value?.let { gs -> ConfirmDialog(uninstall, gs.joinToString { it.game.sidecar.title }, uninstall, { StorageState.uninstallStoreGames(ctx, gs) }) { store.value = null } }
    component.value?.let { c -> ConfirmDialog("${c.comp} ${c.version}", size(c.bytes), remove, { StorageState.removeComponent(ctx, c) }) { component.value = null } }
    // Only the app's id goes to StorageState.uninstallFlatpak.
    app.value?.let { a -> ConfirmDialog(a.name, size(a.bytes), uninstall, { StorageState.uninstallFlatpak(ctx, a.id) }) { app.value = null } }
    checkout.value?.let { c -> ConfirmDialog(c.dir.name, size(c.bytes), remove, { StorageState.removeCheckout(ctx, c.dir) }) { checkout.value = null } }
}
