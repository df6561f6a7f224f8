/*
 * Shows a dialog that lists the downloadable builds of one Game Jolt game and sends each pick
 * either to the install flow or to the game's store page. The version button puts a CatalogItem
 * rebuilt from an installed game's sidecar into StoresState.gameJoltPicking and marks it with
 * CHOOSE. GameJoltBuildPicker takes such an item and loads its builds on the IO dispatcher by game
 * id. It then renders a failure text, a progress bar, an empty-list text or one BuildRow per
 * build. The dialog's `shown.targetState` gates every install, so once the dialog starts closing,
 * further taps and the auto-install do nothing.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gamejolt.GameJoltApi
import com.taldevik.launcher.stores.gamejolt.GameJoltBuild
import com.taldevik.launcher.stores.gamejolt.GameJoltBuilds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Pick a game file" dialog for one Game Jolt game, also opened by the build-version button of an
 * installed Game Jolt game.
 *
 * Installable builds on a free or owned game go straight to the install flow with the picked
 * build's id on `extra["buildId"]`; other builds open the game's store page instead. A single
 * installable build on a free or owned game installs directly, unless the picker was opened to
 * choose a file.
 */
@Composable
fun GameJoltVersionButton(installed: InstalledStoreGame, enabled: Boolean) {
    // A missing "paid" flag counts as free, and a sidecar without "gameId" falls back to its own
    // id for the build lookup.
    SecondaryButton(
        label = stringResource(R.string.stores_itch_pick_title),
        enabled = enabled,
        onClick = {
            StoresState.gameJoltPicking = CatalogItem(
                store = Store.GAMEJOLT,
                id = installed.sidecar.id,
                title = installed.sidecar.title,
                imageUrl = installed.sidecar.hero,
                tallImageUrl = installed.sidecar.cover,
                isFree = installed.sidecar.extra["paid"] != "1",
                storeUrl = GameJoltApi.pageUrl("game", installed.sidecar.id),
                extra = mapOf(
                    "gameId" to (installed.sidecar.extra["gameId"] ?: installed.sidecar.id),
                    CHOOSE to "1",
                ),
            )
        },
    )
}

/** Extra flag set by the version button: always show the picker instead of auto-installing a single build. */
private const val CHOOSE = "choose"

@Composable
fun GameJoltBuildPicker(requested: CatalogItem, onDismiss: () -> Unit) {
    // Treat the game as owned when the library lists it as owned.
    val item = requested.copy(owned = requested.owned || StoresState.library[Store.GAMEJOLT].orEmpty().any { it.id == requested.id && it.owned })
    // The composition context goes to requestInstall, while only the application context is handed
    // to the background load.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val colors = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    // A null list means the load is still running; both states are keyed on `requested`, so
    // opening the picker for another item resets them.
    var builds by remember(requested) { mutableStateOf<List<GameJoltBuild>?>(null) }
    var failed by remember(requested) { mutableStateOf(false) }
    // The picked build's id is added to the item's extras; a build size of 0 keeps the catalog
    // item's sizeBytes unchanged.
    val install: (GameJoltBuild) -> Unit = install@{ build ->
        if (!shown.targetState) return@install
        val i = item.copy(
            // Prefer the build's own size when it is known.
            sizeBytes = build.size.takeIf { it > 0 } ?: item.sizeBytes,
            extra = item.extra + mapOf("buildId" to build.id),
        )
        // Closing before the install request flips targetState to false, so a second tap or the
        // auto-install path returns early instead of requesting twice.
        close()
        StoresState.requestInstall(context, i)
    }
    LaunchedEffect(requested) {
        // A missing or empty "gameId" extra falls back to the item id.
        val gameId = item.extra["gameId"].orEmpty().ifEmpty { item.id }
        val result = withContext(Dispatchers.IO) { GameJoltBuilds.load(appContext, gameId) }
        // A null result marks failure and leaves `builds` null; the failure branch is checked
        // first below, so the progress bar is not shown forever.
        if (result == null) { failed = true; return@LaunchedEffect }
        builds = result
        // One installable build on a free or owned game: install it without asking.
        if ((item.isFree || item.owned) && item.extra[CHOOSE] != "1" && shown.targetState) {
            // singleOrNull yields null for zero or several builds, so only a list of exactly one
            // installable build auto-installs; a lone non-installable build stays listed.
            result.singleOrNull()?.let { if (it.installable) install(it) }
        }
    }
    AppDialog(shown, onDismiss = close, label = "gameJoltBuilds", maxWidth = 460.dp) {
        DialogTitleRow(title = stringResource(R.string.stores_itch_pick_title), onClose = close)
        Text(
            text = item.title, color = colors.onSurfaceVariant, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Branch order matters: `failed` is tested before the null check because a failed load
        // also leaves `builds` null.
        when {
            failed -> Text(
                text = stringResource(R.string.stores_gamejolt_pick_failed), color = colors.onSurfaceVariant,
                fontSize = 13.sp,
            )
            builds == null ->
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            // Reached only when `builds` is non-null, since the previous branch caught null.
            builds!!.isEmpty() -> Text(
                text = stringResource(R.string.stores_itch_pick_none), color = colors.onSurfaceVariant,
                fontSize = 13.sp,
            )
            else -> {
                // The local copy shadows the delegated state, so the loop reads one snapshot of
                // the list.
                val builds = builds!!
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying by build id ties each row's composition to its build when the list
                    // changes.
                    for (build in builds) key(build.id) { BuildRow(item, build, onInstall = { install(build) }) }
                }
            }
        }
    }
}

@Composable
private fun BuildRow(item: CatalogItem, build: GameJoltBuild, onInstall: () -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // A Linux build that cannot be installed gets the "Linux soon" label and is the only kind of
    // row drawn without highlight.
    val playable = "linux" in build.platforms && !build.installable
    // Installing needs an installable build and a free or owned game; every other row opens the
    // store page on tap.
    val canInstall = build.installable && (item.isFree || item.owned)
    val platforms = build.platforms.map { platformName(it) }.joinToString(", ")
    val size = build.size.takeIf { it > 0 }?.let { formatBytes(it) }
    // The platform text is always included, even when empty; size appears only when positive and
    // version only when not blank, e.g. "Windows · <size> · 1.2".
    val detail = listOfNotNull(platforms, size, build.version.takeIf { it.isNotBlank() })
        .joinToString(" · ")
    ListRow(
        highlighted = !playable,
        onClick = { if (canInstall) onInstall() else openStoreUrl(context, item) },
    ) {
        Column(Modifier.weight(1f)) {
            // The name falls back from filename to package title to the game title.
            Text(
                text = build.filename.ifBlank { build.packageTitle.ifBlank { item.title } },
                color = colors.onBackground, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = detail, color = colors.onSurfaceVariant, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The install label wins over the Linux label; any other row reads as opening the page.
        Text(
            text = when {
                canInstall -> stringResource(R.string.stores_install)
                playable -> stringResource(R.string.stores_itch_build_linux_soon)
                else -> stringResource(R.string.stores_gamejolt_build_open)
            },
            color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
        )
    }
}

/**
 * Any code not listed here, including unknown ones, is shown with the web label.
 */
@Composable
private fun platformName(platform: String): String = stringResource(
    when (platform) {
        "osx" -> R.string.stores_itch_build_macos
        "linux" -> R.string.stores_itch_build_linux
        "windows" -> R.string.stores_itch_build_windows
        "other" -> R.string.stores_gamejolt_os_other
        else -> R.string.stores_itch_build_web
    },
)
