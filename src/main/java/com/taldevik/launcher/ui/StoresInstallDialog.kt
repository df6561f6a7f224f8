/*
 * Builds the two "install where?" dialogs for store games. Each dialog lists install targets with
 * their free space and starts an install when a row is picked. The general dialog takes targets
 * from StoreInstallRoot and focuses the last used one. For GOG it can also swap its fallback
 * language list for one fetched in the background. The Steam dialog loads Steam libraries off the
 * main thread and shows a progress bar until they arrive. Both dialogs share the header and the
 * TargetRow row. Both close by setting the shown state's target to false rather than calling
 * onDismiss directly.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.SdCard
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLanguage
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gog.GogApi
import com.taldevik.launcher.stores.steam.SteamClient
import com.taldevik.launcher.stores.steam.SteamStore
import com.taldevik.launcher.stores.gog.GogAuth
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Install where?": an optional language picker and the list of install targets
 * for [item]. */
@Composable
fun InstallWhereDialog(item: CatalogItem, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme

    val show = rememberShown(onDismiss)
    val dismiss = remember(show) { { show.targetState = false } }
    // The targets are read once when the dialog enters composition and are not refreshed while it
    // stays open.
    val targets = remember { StoreInstallRoot.targets(ctx) }
    val remembered = remember { SessionPrefs.storesInstallTarget(ctx) }
    // indexOfFirst gives -1 when no target's path equals the remembered one, and coerceAtLeast
    // turns that into 0 so the first row gets focus. If the remembered path belongs to the third
    // target, startIndex is 2.
    val startIndex = targets.indexOfFirst { it.root.absolutePath == remembered }
        .coerceAtLeast(0)
    // There is one requester per target, in the same order, so requesters[i] always belongs to
    // targets[i].
    val requesters = remember { List(targets.size) { FocusRequester() } }

    val askLang = StoreLanguage.selectable(item.store)
    val globalLang = StoreLanguage.preferredCode(ctx)
    val languages = remember { mutableStateOf(StoreLanguage.fallbackList(item.store)) }
    // Keyed on globalLang, so the chosen language is picked again from the current list whenever
    // the global preference changes.
    val language = remember(globalLang) {
        mutableStateOf(StoreLanguage.pick(languages.value, globalLang))
    }
    val langMenu = remember { mutableStateOf(false) }

    // Runs once, when the dialog first composes, and moves focus to the row at startIndex.
    LaunchedEffect(Unit) { focusWithinFrames({ false }) { requesters[startIndex] } }

    // GOG only: replace the fallback list with the languages the server lists.
    LaunchedEffect(item.key) {
        if (item.store != Store.GOG) return@LaunchedEffect
        val got = withContext(Dispatchers.IO) { listLanguages(ctx, item) }
        // An empty result keeps the fallback list. That happens with no token, a failed request,
        // or no Windows installers.
        if (got.isEmpty()) return@LaunchedEffect
        languages.value = got
        // The current choice is passed as the preference, so it survives if the server lists it
        // too.
        language.value = StoreLanguage.pick(got, language.value)
    }

    AppDialog(
        shown = show,
        onDismiss = dismiss,
        label = "installWhere",
        maxWidth = if (targets.size > 2) 600.dp else 440.dp,
    ) {
        Rise(index = 0) { InstallWhereHeader(item, cs, dismiss) }
        if (askLang) {
            Rise(index = 1) { LanguageMenu(cs, language, langMenu, languages) }
        }
        // The index shifts with askLang so the staggered Rise entries stay consecutive when the
        // language row is absent.
        Rise(index = if (askLang) 2 else 1) {
            TargetList(targets, item, requesters, ctx, askLang, language, dismiss)
        }
    }
}

/** One install target: icon, title and subtitle, with a lit border while hot and
 * controller confirm. */
@Composable
private fun TargetRow(
    title: String,
    subtitle: String,
    sdCard: Boolean,
    folder: Boolean,
    requester: FocusRequester,
    modifier: Modifier,
    error: Boolean = false,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val t = LocalPalette.current

    val source = remember { MutableInteractionSource() }
    // One interaction source feeds both hoverable and clickable, and the lit state is derived from
    // it.
    val focused = rememberHot(source)
    Row(
        modifier
            .height(IntrinsicSize.Min)
            .focusRequester(requester)
            .clip(Shape12)
            .background(if (focused) t.signal.copy(alpha = 0.14f) else cs.surface.copy(alpha = 0.60f))
            .glideBorder(focused, Shape12, t.signal, t.line)
            .hoverable(source)
            .clickable(interactionSource = source, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onConfirm = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Folder is tested before sdCard, so a target flagged as both shows the folder icon.
        val pickIcon = when {
            folder -> Icons.Outlined.Folder
            sdCard -> Icons.Outlined.SdCard
            else -> Icons.Outlined.Smartphone
        }
        // Filling the height at a 1:1 aspect ratio makes a square icon as tall as the two text
        // lines.
        Icon(pickIcon, null, Modifier.fillMaxHeight().aspectRatio(1f), if (focused) t.signal else cs.onBackground)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = cs.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = if (error) cs.error else cs.onSurfaceVariant,
                fontSize = 12.sp, maxLines = 2)
        }
    }
}

/** The languages GOG offers Windows installers of [item] in; empty when they can't be listed. */
private fun listLanguages(ctx: Context, item: CatalogItem): List<String> = runCatching {
    // Without a token, no request is made and the result is empty.
    val token = GogAuth.token(ctx) ?: return emptyList()
    val product = GogApi.get("${GogApi.API}/products/${item.id}?expand=downloads", token) ?: return emptyList()
    // Only Windows installers count, and blank language codes are dropped. Two Windows installers
    // in "en" and one in "de" give [en, de].
    GogOfflineDownload.listFrom(product, "installers")
        .filter { it.os == "windows" }
        .map { it.language }
        .filter { it.isNotEmpty() }
        .distinct()
}.getOrDefault(emptyList())

/** The dialog's title row: the question, the game it is for, and the close button. */
@Composable
private fun InstallWhereHeader(item: CatalogItem, cs: ColorScheme, dismiss: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        DialogTitleRow(stringResource(R.string.stores_install_where), dismiss)
        Text(
            item.title,
            color = cs.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The install language: the chosen one, and a menu of the [languages] to pick from. */
@Composable
private fun LanguageMenu(
    cs: ColorScheme,
    language: MutableState<String>,
    open: MutableState<Boolean>,
    languages: MutableState<List<String>>,
) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.stores_install_language), color = cs.onBackground, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        androidx.compose.foundation.layout.Box {
            SecondaryButton(
                label = StoreLanguage.displayName(language.value),
                small = true,
                onClick = { open.value = true },
            )
            androidx.compose.material3.DropdownMenu(
                expanded = open.value,
                onDismissRequest = { open.value = false },
            ) {
                // The entry equal to the current language is marked selected. Picking an entry
                // sets the language and closes the menu.
                languages.value.forEach { code ->
                    MenuItem(
                        StoreLanguage.displayName(code),
                        selected = code == language.value,
                        onClick = {
                            language.value = code
                            open.value = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * One row per install target with its free space; a target without room for the game is marked.
 * Picking one remembers it, starts the install (in the chosen language when one is asked) and
 * closes the dialog.
 */
@Composable
private fun TargetList(
    targets: List<StoreInstallRoot.Target>,
    item: CatalogItem,
    requesters: List<FocusRequester>,
    ctx: Context,
    askLang: Boolean,
    language: MutableState<String>,
    dismiss: () -> Unit,
) {
    // The size estimate is recomputed only when the item's key changes, not on every
    // recomposition.
    val needed = remember(item.key) { StoreInstallRoot.estimatedBytesNeeded(item) }
    val internal = stringResource(R.string.stores_target_internal)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        targets.forEachIndexed { index, target ->
            val free = target.freeBytes
            // A row counts as tight when insufficientSpace says the free bytes don't cover the
            // estimate. Tight rows get the error colour and the low-storage text.
            val tight = StoreInstallRoot.insufficientSpace(needed, free)
            val subtitle = when {
                // A negative free value means the space is unknown. This branch comes first, so
                // such a row never shows the free or low-storage text.
                free < 0L -> stringResource(R.string.stores_target_free_unknown)
                tight -> stringResource(R.string.stores_storage_low, formatBytes(free), formatBytes(needed))
                else -> stringResource(R.string.stores_target_free, formatBytes(free))
            }
            TargetRow(
                title = if (target.removable || target.folder) target.label else internal,
                subtitle = subtitle,
                sdCard = target.removable,
                folder = target.folder,
                requester = requesters[index],
                modifier = Modifier.fillMaxWidth(),
                error = tight,
            ) {
                // The path is saved before the install starts, so the next dialog focuses this
                // target.
                SessionPrefs.setStoresInstallTarget(ctx, target.root.absolutePath)
                // The language goes into a copy's extra map under "installLanguage", only when a
                // language was asked for. The item passed in is left unchanged.
                val chosen = if (askLang) item.copy(extra = item.extra + ("installLanguage" to language.value)) else item
                StoresState.install(ctx, chosen, target.root)
                dismiss()
            }
        }
    }
}

/**
 * "Install where?" for a Steam game: the Steam libraries the game can go to, each with its free
 * space; picking one queues the download there.
 */
@Composable
fun SteamInstallWhereDialog(item: CatalogItem, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val show = rememberShown(onDismiss)
    // As in the general dialog, closing only flips the shown state.
    val dismiss = remember(show) { { show.targetState = false } }
    // Reading the libraries touches the clients' files, so it runs off the main thread.
    val targets = remember { mutableStateOf<List<SteamClient.Target>?>(null) }
    val needed = remember { mutableStateOf(0L) }
    LaunchedEffect(item.key) {
        // The targets are set before the size estimate is fetched, so rows can appear while needed
        // is still 0. A failed read gives an empty list, which means no rows, and a failed
        // estimate stays 0.
        targets.value = withContext(Dispatchers.IO) { runCatching { SteamClient.targets(ctx) }.getOrDefault(emptyList()) }
        needed.value = withContext(Dispatchers.IO) { runCatching { SteamStore.plannedBytes(ctx, item) }.getOrDefault(0L) }
    }
    val internal = stringResource(R.string.stores_target_internal)
    AppDialog(shown = show, onDismiss = dismiss, label = "steamInstallWhere", maxWidth = 440.dp) {
        InstallWhereHeader(item, cs, dismiss)
        val list = targets.value
        if (list == null) {
            androidx.compose.material3.LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
        } else {
            // The requesters are rebuilt whenever the list size changes, so there is always one
            // per library row.
            val requesters = remember(list.size) { List(list.size) { FocusRequester() } }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEachIndexed { index, target ->
                    val free = target.freeBytes
                    val tight = StoreInstallRoot.insufficientSpace(needed.value, free)
                    TargetRow(
                        title = target.label.ifBlank { internal },
                        subtitle = when {
                            free < 0L -> stringResource(R.string.stores_target_free_unknown)
                            tight -> stringResource(R.string.stores_storage_low, formatBytes(free), formatBytes(needed.value))
                            else -> stringResource(R.string.stores_target_free, formatBytes(free))
                        },
                        sdCard = target.removable,
                        folder = target.folder,
                        requester = requesters[index],
                        modifier = Modifier.fillMaxWidth(),
                        error = tight,
                    ) {
                        // Unlike the general dialog, this path saves no remembered target. It
                        // hands the chosen Steam target to the install.
                        SteamStore.install(ctx, item, target)
                        dismiss()
                    }
                }
            }
        }
    }
}
