/*
 * Builds the guides panel for the game that is shown, with Guides, Achievements, Wiki, Maps and
 * Saved tabs, a docked guide reader and a map viewer. The panel keeps its state per game id: it
 * copies session cookies into the WebView jar and builds a cookie header, then loads the guide
 * list for the chosen tag. An open map takes precedence over an open reader, and either one
 * replaces the tabs. The reader reports scroll fractions that are stored as the last place, lets
 * long-pressed images be pinned as maps, and can save pages as web archives. A shared revision
 * counter is bumped after each library change so that the Maps and Saved tabs reread from disk.
 */
package com.taldevik.launcher.ui

import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GuideLibrary
import com.taldevik.launcher.session.SteamGuides
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.stores.SteamAchievements
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.GameLinks
import android.webkit.WebView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.produceState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import com.taldevik.launcher.stores.StoreAchievements

private const val DOUBLE_TAP_ZOOM = 2.5f
private const val MAP_LONGEST = 4096
private const val MARKER_HIT_PX = 20f
private const val MAX_ZOOM = 8f
private const val REDIRECT_GRACE_MS = 10_000L

// Guide tag filters: the Steam tag (null for all) and its label.
private val TAG_LABELS: List<Pair<String?, Int>> = listOf(
    null to R.string.bottom_guides_tag_all,
    "Walkthroughs" to R.string.bottom_guides_tag_walkthroughs,
    "Achievements" to R.string.achievements_title,
    "Secrets" to R.string.bottom_guides_tag_secrets,
    "Maps or Levels" to R.string.bottom_guides_maps,
)

/**
 * Composes the whole panel. The early returns fix the order of precedence: no game shows a note,
 * an open map shows only the viewer, an open reader shows only the reader, and otherwise the tab
 * strip is shown. Every per-game state below is remembered with gameId as its key, so switching
 * games resets the tab, tag, list, cookies, name, open map and reader together.
 */
@Composable
internal fun GuidesPanel(runningGame: () -> String?) {
    val context = LocalContext.current
    // A null result ends the panel after a single note, so nothing below ever sees a null game id.
    val gameId = rememberShownGame(runningGame)
    if (gameId == null) {
        PanelNote(stringResource(R.string.bottom_guides_no_game))
        return
    }
    // The string form is the key used with SteamGuides and GuideLibrary, while the numeric id goes
    // to the achievements, wiki and map-link lookups.
    val gameIdKey = gameId.toString()
    val scope = rememberCoroutineScope()
    val host = rememberMenuHost()
    // The game shown first; only it gets its saved guide reopened.
    val opened = remember { gameId }
    // Survives flipping between tabs, so an open guide stays open; keyed to the
    // game so a different game never inherits it.
    val reading = remember(gameId) { mutableStateOf(
        if (gameId == opened) SteamGuides.place(context, gameIdKey)?.url else null,
    ) }
    // The panel opens on the Guides tab.
    val section = remember(gameId) { mutableStateOf(GuideSection.GUIDES) }
    // A null tag means all guides, which matches the first TAG_LABELS entry.
    val tag = remember(gameId) { mutableStateOf<String?>(null) }
    // The list starts out as Loading and stays that way until the cookie header exists and the
    // list effect has run.
    val guides = remember(gameId) { mutableStateOf<GuideList>(GuideList.Loading) }
    // Stays null until the first effect has built the header, and the guide list effect waits for
    // that.
    val cookies = remember(gameId) { mutableStateOf<String?>(null) }
    // Filled in after the cookies are set. The Wiki and Maps tabs use it for searches and the
    // map-site lookup, and they wait while it is null.
    val gameName = remember(gameId) { mutableStateOf<String?>(null) }
    // A non-null file opens the full-screen map viewer in place of everything else.
    val openMap = remember(gameId) { mutableStateOf<File?>(null) }
    // Full-screen chrome while a guide or an opened map is showing.
    if (reading.value != null || openMap.value != null) {
        FullScreenChrome()
    }
    // A revision counter with no meaning beyond change. MapsSection and SavedSection take it as an
    // effect key, so every increment after a delete, save or pin makes them reread the library
    // from disk.
    val mapsRevision = remember(gameId) { mutableIntStateOf(0) }
    // The one-line note shown in the reader's top row, such as a saved or pinned message. It is
    // cleared when the reader closes.
    val pendingAnchor = remember(gameId) { mutableStateOf<String?>(null) }

    // Copy the session cookies into the WebView's jar, then build the cookie
    // header for Steam's hosts and look up the game's name.
    LaunchedEffect(gameId) {
        // Reading the cookies happens on the IO dispatcher. Each entry has a host and a full
        // Set-Cookie style header.
        val raw = withContext(Dispatchers.IO) { guidesPanelCookies(context) }
        val jar = CookieManager.getInstance()
        for (cookie in raw) {
            // Each setCookie is suspended on until its callback fires, so every cookie is in the
            // jar before the header is published and the list load starts.
            suspendCancellableCoroutine { done ->
                jar.setCookie("https://${cookie.host}", cookie.header) { done.resume(Unit) }
            }
        }
        // Only hosts that pass steamChatAllows contribute, and only the name=value part of each
        // header is kept. For example, "sid=abc; Path=/" becomes "sid=abc", and two cookies join
        // as "sid=abc; lang=en". An empty list gives "", which is still non-null, so the list load
        // still runs.
        cookies.value = raw
            .filter { steamChatAllows(it.host) }
            .joinToString("; ") { it.header.substringBefore(';') }
        // The name is looked up after the cookie header is set, so the guide list can start
        // loading before the name is known.
        gameName.value = withContext(Dispatchers.IO) { guidesPanelOverviewName(context, gameId) }
    }

    // Reruns for each tag change and again once the cookie header appears. While cookies is null
    // it returns at once, leaving the list at Loading.
    LaunchedEffect(gameId, tag.value, cookies.value) {
        val cookie = cookies.value ?: return@LaunchedEffect
        // Resetting to Loading first keeps the previous tag's guides from showing while the new
        // list loads.
        guides.value = GuideList.Loading
        val found = withContext(Dispatchers.IO) {
            // The tag's state object is passed rather than its value.
            guidesPanelGuides(gameId, cookie, tag)
        }
        // A null result becomes Failed. An empty list stays Found and is shown as the empty-list
        // note.
        guides.value = found?.let { GuideList.Found(it) } ?: GuideList.Failed
    }

    // These strings are read during composition because stringResource cannot be called from the
    // click and save callbacks that use them.
    val pinnedToast = stringResource(R.string.bottom_guides_pinned)
    val pinFailed = stringResource(R.string.bottom_guides_pin_failed)
    val savedNote = stringResource(R.string.bottom_guides_saved_note)
    openMap.value?.let { file ->
        val closeMap = remember(openMap, mapsRevision) { {
            openMap.value = null
            mapsRevision.intValue += 1
        } }
        // Deleting removes the file through GuideLibrary, closes the viewer and bumps the revision
        // so the deleted map leaves the list.
        val deleteMap = remember(file, openMap, mapsRevision) { {
            GuideLibrary.delete(file)
            openMap.value = null
            mapsRevision.intValue += 1
        } }
        MapViewer(
            file = file,
            onBack = closeMap,
            onDelete = deleteMap,
        )
        // Returns so that neither the reader nor the tabs are composed under the viewer.
        return
    }
    reading.value?.let { url ->
        key(gameIdKey, url) {
            // A stored place is only used when it belongs to this exact url. Otherwise the reader
            // starts at scroll 0.
            val place = SteamGuides.place(context, gameIdKey)
                ?.takeIf { it.url == url }
            val anchor = pendingAnchor.value
            // Closing clears the note as well, so the next guide opens with the pin hint.
            val closeReader = remember(reading, pendingAnchor) { {
                reading.value = null
                pendingAnchor.value = null
            } }
            // Each scroll report overwrites the game's stored place with the url currently loaded
            // and its fraction.
            val savePlace = remember(context, gameIdKey) { { saveUrl: String, fraction: Float ->
                SteamGuides.savePlace(context, gameIdKey, saveUrl, fraction)
            } }
            // Despite its name, this handler fills the reader's onSave slot. It saves the page as
            // a web archive and bumps the revision.
            val pinGuide = remember(context, gameIdKey, pendingAnchor, savedNote, mapsRevision) {
                pinHandler(context, gameIdKey, savedNote, pendingAnchor, mapsRevision)
            }
            // This handler fills the onPin slot. It receives a long-pressed image url and pins it
            // as a map in the panel's coroutine scope.
            val pinResult = remember(scope, context, gameIdKey, pendingAnchor, pinnedToast, pinFailed, mapsRevision) {
                resultHandler(scope, pinnedToast, pinFailed, context, gameIdKey, pendingAnchor, mapsRevision)
            }
            // Fills the onStopped slot, which reaches the WebView client as its page-finished
            // callback. Calling it clears reading and so closes the reader, but unlike closeReader
            // it keeps the note.
            val backOut = remember(reading) { { reading.value = null } }
            GuideReaderPanel(
                url,
                place?.scroll ?: 0f,
                anchor,
                closeReader,
                savePlace,
                pinGuide,
                pinResult,
                backOut,
            )
        }
        // Returns so that the tab strip is not composed under the reader.
        return
    }

    PanelColumn {
        TabStrip(
            labels = GuideSection.entries.map { stringResource(it.label) },
            selected = section.value.ordinal,
            onSelect = remember(section) { { i: Int -> section.value = GuideSection.entries[i] } },
            modifier = Modifier.fillMaxWidth(),
            wrap = true,
        )
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            when (section.value) {
                // The last place is read again on every composition of this tab, so a place saved
                // while reading shows as soon as the reader closes.
                GuideSection.GUIDES ->
                    GuidesSection(host, guides.value, tag.value, SteamGuides.place(context, gameIdKey),
                        remember(tag) { { t: String? -> tag.value = t } },
                        remember(reading) { { url: String -> reading.value = url } },
                    )
                GuideSection.ACHIEVEMENTS -> AchievementsSection(gameId)
                GuideSection.WIKI -> WikiSection(gameId, gameName.value,
                    remember(reading) { { url: String -> reading.value = url } },
                )
                GuideSection.MAPS -> MapsSection(gameId, gameIdKey, gameName.value, mapsRevision.intValue,
                    remember(openMap) { { file: File -> openMap.value = file } },
                    remember(reading) { { url: String -> reading.value = url } },
                )
                // A saved page opens in the same reader through its file: URI. There the save
                // button is hidden, and file access is granted only if GuideLibrary recognises the
                // file.
                GuideSection.SAVED -> SavedSection(gameIdKey, mapsRevision.intValue,
                    remember(reading) { { file: File -> reading.value = Uri.fromFile(file).toString() } },
                    remember(mapsRevision) { { file: File ->
                        GuideLibrary.delete(file)
                        // After a delete, bumping the revision reruns SavedSection's load, so the
                        // row disappears.
                        mapsRevision.intValue += 1
                    } },
                )
            }
        }
    }
}

/**
 * Lays out the Steam guides group: an optional continue row, the tag chooser, then one row for the
 * list state or one row per guide.
 */
@Composable
private fun GuidesSection(
    host: MenuHost,
    list: GuideList,
    tag: String?,
    last: SteamGuides.Place?,
    onTag: (String?) -> Unit,
    onOpen: (String) -> Unit,
) {
    SettingsGroup(stringResource(R.string.bottom_guides_steam)) {
        // Shown only when a last place exists. The trailing text gets 100 minus the read percent
        // (place.scroll as a percent), so 30 % read passes 70.
        last?.let { place ->
            PanelRow(
                title = stringResource(R.string.bottom_guides_continue),
                onClick = { onOpen(place.url) },
                testTag = "bottom-guides-continue",
                trailing = {
                    Text(
                        text = stringResource(R.string.bottom_version_current, 100 - (place.scroll * 100).toInt()),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                },
            )
        }
        // Tag choices are built as (tag slug, label) pairs.
        ChoiceRow(
            host,
            "guides-tag",
            stringResource(R.string.bottom_guides_category),
            null,
            TAG_LABELS.map { (slug, resId) -> slug to stringResource(resId) },
            tag,
            onChange = { onTag(it) },
        )
        // Each of the four list states produces exactly one kind of content: a loading row, a
        // failure row, an empty row, or the guide rows.
        when (list) {
            GuideList.Loading -> PanelRow(stringResource(R.string.achievements_reading))
            GuideList.Failed -> PanelRow(stringResource(R.string.bottom_guides_failed))
            is GuideList.Found -> if (list.guides.isEmpty()) {
                PanelRow(stringResource(R.string.bottom_guides_empty))
            } else {
                // Opening a guide only sets the reader url through onOpen, and the panel then
                // switches to the reader.
                list.guides.forEach { guide -> GuideRow(guide) { onOpen(guide.url) } }
            }
        }
    }
}

/** Shows the Steam achievements of the given app, with a small gap above them. */
@Composable
private fun AchievementsSection(steamAppId: Long) {
    // A null state, meaning no achievements service for this store, makes the section render
    // nothing at all.
    val state = rememberAchievements(remember(steamAppId) { SteamAchievements.game(steamAppId) })
        ?: return
    Box(modifier = Modifier.padding(top = 8.dp)) {
        AchievementsTab(SteamAchievements.label, state)
    }
}

// This part shows the Wiki section of the bottom guides page: it loads the wiki
// links and tier for an app, then lays out the ProtonDB, wiki and search groups.
// Members used here but declared in other parts of the file:
//   private fun linkLabel(kind: GameLinks.Kind): Int
//   private fun searchLabel(id: String): Int
@Composable
private fun WikiSection(appId: Long, name: String?, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    var links by remember(appId) { mutableStateOf<List<GameLinks.Link>?>(null) }
    var tier by remember(appId) { mutableStateOf<String?>(null) }
    // The name is part of the key, so the load runs again once the game's name arrives, and any
    // searches that depend on it are refreshed.
    LaunchedEffect(appId, name) {
        val (l, t) = withContext(Dispatchers.IO) {
            // The links and the ProtonDB tier load together; a game with no tier gets an empty
            // string, which stays null here so the ProtonDB group is not shown.
            val (src, protonDbTier) = loadWikiLinks(this, ctx, appId, name.orEmpty())
            src to protonDbTier.ifEmpty { null }
        }
        // The tier is set before the links, and the groups below only render once the links are
        // non-null.
        tier = t
        links = l
    }
    val noun = stringResource(R.string.store_open)
    // Until the links are loaded only the empty wiki group is shown.
    val found = links ?: return SettingsGroup(stringResource(R.string.bottom_guides_wiki)) { }
    // With no tier, the ProtonDB compatibility group is left out entirely.
    tier?.let { t ->
        SettingsGroup(stringResource(R.string.fex_compatibility_label)) {
            PanelRow(
                title = stringResource(R.string.bottom_guides_protondb),
                testTag = "guides-protondb",
                leading = { WikiTierLabel(t) },
                onClick = { onOpen("https://www.protondb.com/app/$appId") },
            )
        }
    }
    SettingsGroup(stringResource(R.string.bottom_guides_wiki)) {
        // MapGenie links are left out here because MapsSection offers them under its own group.
        found.filter { it.kind != GameLinks.Kind.MAPGENIE }.forEach { link ->
            PanelRow(
                title = stringResource(linkLabel(link.kind)),
                subtitle = Uri.parse(link.url).host.orEmpty().removePrefix("www."),
                leading = { WikiLinkButton(noun, link, onOpen) },
                onClick = { onOpen(link.url) },
            )
        }
    }
    // The search group needs the game's name and is absent until the name is known.
    name?.let { n ->
        SettingsGroup(stringResource(R.string.bottom_guides_search)) {
            GameLinks.searches(n, found).forEach { s ->
                PanelRow(
                    title = stringResource(searchLabel(s.id)),
                    subtitle = n,
                    leading = { WikiSearchButton(noun, s, onOpen) },
                    onClick = { onOpen(s.url) },
                )
            }
        }
    }
}

/**
 * Lists the game's saved pages from GuideLibrary, each with a delete action, and reloads whenever
 * refresh changes.
 */
@Composable
/** Coleção salva localmente, com opção de remover. */
private fun SavedSection(
    game: String,
    refresh: Int,
    onOpen: (File) -> Unit,
    onDelete: (File) -> Unit,
) {
    val ctx = LocalContext.current
    // Starts empty, so the empty note shows until the disk read completes.
    val saved = remember(game) { mutableStateOf<List<GuideLibrary.Saved>>(emptyList()) }
    // Recarrega do disco quando o jogo muda ou quando o chamador pede atualização.
    LaunchedEffect(game, refresh) {
        saved.value = withContext(Dispatchers.IO) { GuideLibrary.saved(ctx, game) }
    }
    val deleteLabel = stringResource(R.string.common_delete)
    SettingsGroup(stringResource(R.string.bottom_guides_saved)) {
        // The empty rows and the per-item rows are not exclusive branches, but at most one of them
        // produces rows, since forEach over an empty list adds nothing.
        if (saved.value.isEmpty()) {
            PanelRow(
                stringResource(R.string.bottom_guides_saved_empty),
                stringResource(R.string.bottom_guides_saved_hint))
        }
        saved.value.forEach { g ->
            PanelRow(
                g.title,
                Uri.parse(g.url).host?.removePrefix("www.") ?: "",
                "guides-saved",
                dangerAction = { RowAction(deleteLabel) { onDelete(g.file) } },
                onClick = remember(onOpen, g) { { onOpen(g.file) } },
            )
        }
    }
}

/**
 * The guide reader docked as a panel: a top row with a back link ([onBack]), the current
 * note (or a pin hint) and pin / save buttons, above the [GuideReader] showing [url].
 * The save button is hidden for local `file:` pages.
 */
@Composable
private fun GuideReaderPanel(
    url: String,
    scroll: Float,
    note: String?,
    onBack: () -> Unit,
    onPlace: (String, Float) -> Unit,
    onSave: (WebView) -> Unit,
    onPin: (String) -> Unit,
    onStopped: () -> Unit,
) {
    val palette = LocalPalette.current
    // Holds the live WebView. GuideReader sets it when the view is created and sets it back to
    // null on release, so the save button never reaches a destroyed view.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Reset whenever a different page is opened.
    var readerPinnable by remember(url) { mutableStateOf<String?>(null) }
    val isFileUri = url.startsWith("file:")
    PanelColumn {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackLink(
                label = stringResource(R.string.mode_back),
                onClick = onBack,
                iconOnly = true,
            )
            Text(
                text = note ?: stringResource(R.string.bottom_guides_pin_hint),
                modifier = Modifier.weight(1f),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The local copy gives a stable non-null value to capture in the click lambda.
            val pinnable = readerPinnable
            if (pinnable != null) {
                SecondaryButton(
                    label = stringResource(R.string.bottom_guides_pin),
                    onClick = {
                        onPin(pinnable)
                        readerPinnable = null
                    },
                    compact = true,
                    modifier = Modifier.testTag("bottom-guides-pin"),
                )
            }
            if (!isFileUri) {
                SecondaryButton(
                    label = stringResource(R.string.game_env_save),
                    onClick = {
                        val live = webView
                        if (live != null) onSave(live)
                    },
                    compact = true,
                    modifier = Modifier.testTag("bottom-guides-save"),
                )
            }
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, palette.line, RoundedCornerShape(14.dp)),
        ) {
            GuideReader(
                url,
                scroll,
                onPlace,
                onStopped,
                { webView = it },
                { readerPinnable = it },
            )
        }
    }
}

/** One guide in the list: preview thumbnail, title, and author and star rating as subtitle. */
@Composable
fun GuideRow(guide: SteamGuides.Guide, onOpen: () -> Unit) {
    // Draws one guide as a row with a 40 dp rounded thumbnail box, the title, and an author and
    // star line.
    val pal = LocalPalette.current
    // Empty parts are dropped before the join. Author "abc" with 3 stars gives "abc · ★★★", and an
    // empty author with 0 stars gives "".
    val meta = listOfNotNull(guide.author.ifEmpty { null }, "★".repeat(guide.stars).ifEmpty { null }).joinToString(" · ")
    PanelRow(
        title = guide.title,
        subtitle = meta,
        testTag = "guide-" + guide.id,
        leading = {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(pal.line),
                contentAlignment = Alignment.TopStart
            ) {
                // Without a preview only the box in the line colour shows.
                guide.preview?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        },
        onClick = onOpen
    )
}

/** Whether the reader WebView may load [target] while on [start]. Only http(s); Steam chat hosts
 *  and user-initiated navigations pass, anything else must stay on the start page's site
 *  (subdomains count). */
fun readerAllows(start: String, target: Uri, userInitiated: Boolean): Boolean {
    // A target with no host is refused before its scheme is even looked at.
    val host = target.host ?: return false
    if (target.scheme != "https" && target.scheme != "http") return false
    // Steam chat hosts and user-initiated navigations pass whatever site they point to, but only
    // after the scheme check above.
    if (steamChatAllows(host) || userInitiated) return true
    // A start url with no host refuses every automatic navigation to other sites.
    val startSite = Uri.parse(start).host?.let { siteOf(it) } ?: return false
    return siteOf(host) == startSite
}

/**
 * Keeps the last two dot-separated labels, so "a.b.example.com" becomes "example.com", and a
 * single-label host stays as it is.
 */
private fun siteOf(host: String): String = host.split('.').takeLast(2).joinToString(".")

/** The guide reader's `WebView`: reports scroll progress and hands long-pressed links to
 *  [onLongPressLink]. */
@Composable
private fun GuideReader(
    url: String,
    initialProgress: Float,
    onProgress: (url: String, fraction: Float) -> Unit,
    onPageFinished: () -> Unit,
    onReady: (WebView?) -> Unit,
    onLongPressLink: (String) -> Unit
) {
    // Hosts the reader WebView in Compose and saves the final scroll place when the view is
    // released.
    val ctx = LocalContext.current
    // The factory runs once per composition of this view, so a new url is never loaded into an
    // existing WebView. The key block in GuidesPanel creates a new one instead.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            createGuideReaderWebView(url, ctx, initialProgress, onReady, onPageFinished, onLongPressLink, onProgress, context)
        },
        onRelease = { webView ->
            webView.url?.let { loadedUrl ->
                onProgress(loadedUrl, webView.scrollY / (webView.contentHeight * webView.scale).coerceAtLeast(1f))
            }
            onReady(null)
            webView.destroy()
        }
    )
}

/**
 * Builds the guide reader's `WebView` for [url]: [ctx] is the composition's context (for the
 * library check), [context] the one the view is made with.
 */
private fun createGuideReaderWebView(
    url: String,
    ctx: Context,
    initialProgress: Float,
    onReady: (WebView) -> Unit,
    onPageFinished: () -> Unit,
    onLongPressLink: (String) -> Unit,
    onProgress: (String, Float) -> Unit,
    context: Context,
): WebView =
    WebView(context).apply {
        // Configures a WebView that fills its box, wires the scroll, long-press and client
        // callbacks, hands the view to onReady, and only then starts loading url.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        isFocusable = false; isFocusableInTouchMode = false
        setBackgroundColor(0xFF1B2838.toInt())
        // JavaScript and DOM storage are switched on, and content-provider access is switched off.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowContentAccess = false
        // File access only for pages saved in the guide library.
        settings.allowFileAccess = url.startsWith("file:") && GuideLibrary.isSaved(ctx, File(Uri.parse(url).path.orEmpty()))
        // The fraction lives in a mutable box that the client shares, starting from the restored
        // place.
        val lastPct = Ref.FloatRef().apply { element = initialProgress }
        // A deadline of 10 seconds after creation, in uptime milliseconds, held in a box that the
        // client receives.
        val hudClicksUntil = Ref.LongRef().apply { element = SystemClock.uptimeMillis() + 10_000 }
        webViewClient = GuideReaderWebViewClient(hudClicksUntil, url, lastPct, onPageFinished)
        // Only long presses on images whose extra starts with "http" are handed on and consumed.
        // Any other press returns false, so the WebView's own handling continues.
        setOnLongClickListener { v ->
            val hit = (v as WebView).hitTestResult
            val link = hit.extra
            if ((hit.type == WebView.HitTestResult.IMAGE_TYPE || hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && link != null && link.startsWith("http")
            ) {
                onLongPressLink(link); true
            } else false
        }
        setOnScrollChangeListener { v, _, scrollY, _, _ ->
            val wv = v as WebView
            // The scrollable height is contentHeight × scale. While it is still 0 before layout,
            // no progress is reported, so a saved place is not overwritten with a division by
            // zero.
            val page = wv.contentHeight * wv.scale
            val currentUrl = wv.url
            if (currentUrl != null && page > 0f) onProgress(currentUrl, scrollY / page)
        }
        // The view is registered before loading, so the save button can work as soon as the page
        // starts.
        onReady(this)
        loadUrl(url)
    }

// Shows a guide map with its markers, scaled and panned by gestures, with back and delete controls.
@Composable
private fun MapViewer(file: File, onBack: () -> Unit, onDelete: () -> Unit) {
    // Shows a pinned map with its markers. Pinch and pan change the scale and offset, taps go to
    // the overlay handler, and Back and Delete sit in the top row.
    var bitmap by remember(file) { mutableStateOf<ImageBitmap?>(null) }
    // Markers are read from the library during the first composition of each file, not on a
    // background thread.
    val markers = remember(file) { mutableStateOf(GuideLibrary.markers(file)) }
    // Scale and pan are remembered per file, so every opened map starts at scale 1 with no offset.
    val scale = remember(file) { mutableFloatStateOf(1f) }
    val panOffset = remember(file) { mutableStateOf(Offset.Zero) }
    // The image is decoded off the main thread. Until it arrives the black box stays empty, and a
    // failed decode leaves it empty.
    LaunchedEffect(file) { bitmap = withContext(Dispatchers.IO) { decodeMap(file) } }
    val pal = LocalPalette.current
    PanelColumn {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BackLink(stringResource(R.string.mode_back), true, onClick = onBack)
            Text(
                stringResource(R.string.bottom_guides_marker_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            SecondaryButton(stringResource(R.string.common_delete), modifier = Modifier.testTag("guides-map-delete"), onClick = onDelete)
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(bottom = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.Black)
                .border(1.dp, pal.line, RoundedCornerShape(14.dp))
                .pointerInput(file) { detectViewTransformGestures(scale, panOffset) },
            contentAlignment = Alignment.Center,
        ) {
            val ib = bitmap
            if (ib != null) {
                val imgModifier =
                    Modifier
                        .aspectRatio(ib.width.toFloat() / ib.height)
                        .graphicsLayer(
                            scaleX = scale.floatValue,
                            scaleY = scale.floatValue,
                            translationX = panOffset.value.x,
                            translationY = panOffset.value.y,
                        ).pointerInput(file) {
                            // Taps are caught on the transformed image box, receiving the same
                            // scale, offset and markers the drawing uses.
                            detectOverlayTapGestures(scale, panOffset, file, markers)
                        }
                Box(imgModifier, contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = ib,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                    Canvas(Modifier.fillMaxSize()) {
                        // Markers are stored as fractions of width and height. For example, (0.5,
                        // 0.25) on an 800×400 box is drawn at (400, 100).
                        markers.value.forEach { (mx, my) ->
                            val cx = mx * size.width
                            val cy = my * size.height
                            drawCircle(
                                color = Color.Black.copy(alpha = 0.6f),
                                radius = 9.dp.toPx() / scale.floatValue,
                                center = Offset(cx, cy),
                            )
                            drawCircle(color = pal.signal, radius = 6.dp.toPx() / scale.floatValue, center = Offset(cx, cy))
                        }
                    }
                }
            }
        }
    }
}

private fun getMapImage(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value
internal fun getMapPoints(state: MutableState<List<Pair<Float, Float>>?>): List<Pair<Float, Float>>? = state.value
internal fun getMapZoom(state: MutableFloatState): Float = state.floatValue
internal fun getMapOffset(state: MutableState<Offset>): Offset = state.value
internal fun setMapOffset(state: MutableState<Offset>, value: Offset) { state.value = value }

private fun setMapImage(state: MutableState<ImageBitmap?>, value: ImageBitmap?) { state.value = value }
internal fun setMapPoints(state: MutableState<List<Pair<Float, Float>>?>, value: List<Pair<Float, Float>>) { state.value = value }
internal fun setMapZoom(state: MutableFloatState, value: Float) { state.floatValue = value }
/** Decode the map file downsampled (capped at 4096), or null if it can't be decoded. */
internal fun decodeMap(file: File): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // In bounds-only mode the file's dimensions are filled into bounds without any pixels being
    // decoded.
    BitmapFactory.decodeFile(file.path, bounds)
    val opts = BitmapFactory.Options().apply {
        inSampleSize = MapMarkers.sampleSize(bounds.outWidth, bounds.outHeight, 4096)
    }
    BitmapFactory.decodeFile(file.path, opts)?.asImageBitmap()
}.getOrNull()
/**
 * Maps each link kind to its row title string. The when covers every kind, so a new kind will not
 * compile until it is listed here.
 */
private fun linkLabel(kind: GameLinks.Kind): Int = when (kind) {
    GameLinks.Kind.WIKI -> R.string.bottom_guides_link_wiki
    GameLinks.Kind.STRATEGYWIKI -> R.string.bottom_guides_link_strategywiki
    GameLinks.Kind.PCGAMINGWIKI -> R.string.bottom_guides_link_pcgw
    GameLinks.Kind.GAMEFAQS -> R.string.bottom_guides_link_gamefaqs
    GameLinks.Kind.IGN -> R.string.bottom_guides_link_ign
    GameLinks.Kind.HOWLONGTOBEAT -> R.string.bottom_guides_link_hltb
    GameLinks.Kind.MAPGENIE -> R.string.bottom_guides_search_mapgenie
}
private fun searchLabel(id: String): Int = when (id) {
    "youtube" -> R.string.bottom_guides_search_youtube
    else -> R.string.bottom_guides_link_gamefaqs
}
/**
 * Any tier other than the four listed, including an unknown one, falls through to the borked
 * label. tierColor below uses the same fallback, so label and colour stay matched.
 */
internal fun tierLabel(tier: String): Int = when (tier) {
    "bronze" -> R.string.bottom_guides_tier_bronze
    "silver" -> R.string.bottom_guides_tier_silver
    "gold" -> R.string.bottom_guides_tier_gold
    "platinum" -> R.string.bottom_guides_tier_platinum
    else -> R.string.bottom_guides_tier_borked
}
internal fun tierColor(tier: String): Color = when (tier) {
    "bronze" -> Color(0xFFCD7F32)
    "silver" -> Color(0xFFA6A6A6)
    "gold" -> Color(0xFFCFB53B)
    "platinum" -> Color(0xFFB4C7DC)
    else -> Color(0xFFFF6B6B) // borked
}
private fun setSelectedTag(state: MutableState<String?>, value: String?) { state.value = value }
private fun setGuideSection(state: MutableState<GuideSection>, value: GuideSection) { state.value = value }
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun setGuideList(state: MutableState<GuideList?>, value: GuideList?) { state.value = value }
private fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setOpenedUrl(state: MutableState<String?>, value: String?) { state.value = value }
private fun setGuideFile(state: MutableState<File?>, value: File?) { state.value = value }
internal fun setGuideTab(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setSelectedName(state: MutableState<String?>, value: String?) { state.value = value }
private fun setWikiLinks(state: MutableState<List<GameLinks.Link>>, value: List<GameLinks.Link>) { state.value = value }
private fun setWikiQuery(state: MutableState<String>, value: String) { state.value = value }
private fun setPinnedMaps(state: MutableState<List<GuideLibrary.PinnedMap>>, value: List<GuideLibrary.PinnedMap>) { state.value = value }
private fun setMapLink(state: MutableState<GameLinks.Link?>, value: GameLinks.Link?) { state.value = value }
private fun setSavedList(state: MutableState<List<GuideLibrary.Saved>>, value: List<GuideLibrary.Saved>) { state.value = value }
private fun setReaderWebView(state: MutableState<WebView?>, value: WebView?) { state.value = value }
private fun setReaderTitle(state: MutableState<String>, value: String) { state.value = value }
/** The reader's save button: stores the open page through [guidesPanelWebViewHandler]. */
private fun pinHandler(context: Context, game: String, savedMsg: String, note: MutableState<String?>, libraryRevision: MutableIntState): (WebView) -> Unit =
    { view -> guidesPanelWebViewHandler(context, game, savedMsg, note, libraryRevision, view) }

/** The reader's pin button: pins a long-pressed map image through [guidesPanelImageHandler]. */
private fun resultHandler(scope: CoroutineScope, pinnedMsg: String, pinFailedMsg: String, context: Context, game: String, note: MutableState<String?>, libraryRevision: MutableIntState): (String) -> Unit =
    { image -> guidesPanelImageHandler(scope, pinnedMsg, pinFailedMsg, context, game, note, libraryRevision, image) }

/** Pins [image] into the game's map library off the main thread, then notes the outcome. */
private fun openGuidesPanelImage(scope: CoroutineScope, pinnedMsg: String, pinFailedMsg: String, context: Context, game: String, note: MutableState<String?>, libraryRevision: MutableIntState, image: String) {
    // The pin runs in the panel's composition scope, so it is cancelled if the panel leaves
    // composition before it finishes.
    scope.launch { guidesPanelPinAndNote(image, pinnedMsg, pinFailedMsg, context, game, note, libraryRevision) }
}

/**
 * Saves the page [view] shows as a web archive in the game's guide library, with its title and
 * url beside it; on success notes [savedMsg] and bumps [libraryRevision] so the Saved tab rereads.
 */
private fun onGuidesPanelWebView(context: Context, game: String, savedMsg: String, note: MutableState<String?>, libraryRevision: MutableIntState, view: WebView) {
    // The title and url are read before the asynchronous save, so the record describes the page as
    // it was when the button was pressed.
    val file = GuideLibrary.savedFile(context, game)
    val title = view.title.orEmpty()
    val url = view.url.orEmpty()
    // The callback receives the saved path, or null on failure. A failure changes nothing, neither
    // the note nor the revision.
    view.saveWebArchive(file.path, false) { saved ->
        if (saved != null) {
            GuideLibrary.recordSaved(file, title, url)
            note.value = savedMsg
            libraryRevision.intValue += 1
        }
    }
}

/**
 * The achievements of [game]: the kept list if any, else asked from its store (READING until
 * then); null when no service serves the game's store.
 */
@Composable
private fun rememberAchievements(game: StoreAchievements.Game): AchievementsState? {
    // Composes the state for a game's achievements, or returns null when no store service serves
    // it.
    val context = LocalContext.current
    val source = StoreAchievements.forSource(game.source) ?: return null
    // The producer reruns when the game or StoreAchievements.revision changes, and shows READING
    // until it assigns a value.
    val state by produceState(AchievementsState.READING, game, StoreAchievements.revision) {
        // A cached list is used without a fetch, and only a cache miss fetches on the IO
        // dispatcher.
        value = source.cached(context, game)?.let { AchievementsState(it, null, reading = false) }
            ?: when (val result = withContext(Dispatchers.IO) { source.fetch(context, game) }) {
                is StoreAchievements.Result.Found -> AchievementsState(result.list, null, reading = false)
                is StoreAchievements.Result.Failed -> AchievementsState(null, result.reason, reading = false)
            }
    }
    return state
}

/** The achievements list under the store's [label]: unlocked first, then locked. */
@Composable
private fun AchievementsTab(label: String, state: AchievementsState) {
    // Renders one row for the reading, failed and empty states, or a count row followed by one row
    // per achievement.
    val list = state.list
    SettingsGroup(label) {
        // Branches are checked in order: reading first, then a missing list (shown using its
        // reason), then an empty list, then the full list.
        when {
            state.reading -> PanelRow(stringResource(R.string.achievements_reading))
            list == null -> PanelRow(
                stringResource(
                    when (state.reason) {
                        StoreAchievements.Reason.SIGNED_OUT -> R.string.achievements_signed_out
                        StoreAchievements.Reason.UNREACHABLE -> R.string.achievements_unreachable
                        else -> R.string.achievements_none
                    },
                ),
            )
            list.isEmpty() -> PanelRow(stringResource(R.string.achievements_none))
            else -> {
                // The count row shows the state's done count over the list size.
                PanelRow(stringResource(R.string.achievements_count_short, state.done, list.size))
                // Sorting by descending unlocked puts unlocked entries first. The sort is stable,
                // so the list's own order holds within each group.
                list.sortedByDescending { it.unlocked }.forEach { a ->
                    // Hidden ones that are still locked show without their description.
                    val secret = a.hidden && !a.unlocked
                    PanelRow(
                        title = if (secret) stringResource(R.string.achievements_hidden) else a.name,
                        subtitle = if (secret) stringResource(R.string.achievements_hidden_detail) else a.description,
                        leading = {
                            Icon(
                                if (a.unlocked) Icons.Filled.CheckCircle else Icons.Outlined.Lock,
                                contentDescription = null,
                                tint = if (a.unlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(20.dp),
                            )
                        },
                    )
                }
            }
        }
    }
}

// Forwarding shims for the guide panel and reader callbacks.
fun guidesPanelImageHandler(scope: CoroutineScope, key: String, label: String, context: Context, message: String, nameState: MutableState<String?>, tabState: MutableIntState, image: String): Unit = openGuidesPanelImage(scope, key, label, context, message, nameState, tabState, image)
/**
 * Arguments go through by position: key is game, message is savedMsg, nameState is note, and
 * tabState is libraryRevision.
 */
fun guidesPanelWebViewHandler(context: Context, key: String, message: String, nameState: MutableState<String?>, tabState: MutableIntState, view: WebView): Unit = onGuidesPanelWebView(context, key, message, nameState, tabState, view)
/**
 * Arguments go through by position: html is url, context is the library-check ctx, zoom is
 * initialProgress, setController is onReady, refocusController is onPageFinished, onTitle is
 * onLongPressLink, onChange is onProgress, and ctx is the context the view is built with.
 */
fun guideReaderWebViewFactory(html: String, context: Context, zoom: Float, setController: (WebView) -> Unit, refocusController: () -> Unit, onTitle: (String) -> Unit, onChange: (String, Float) -> Unit, ctx: Context): WebView = createGuideReaderWebView(html, context, zoom, setController, refocusController, onTitle, onChange, ctx)

// Lists the pinned maps of a game and, when one is known, a link to its map site.
@Composable
private fun MapsSection(
    appId: Long,
    game: String,
    name: String?,
    version: Int,
    onOpenMap: (File) -> Unit,
    onOpen: (String) -> Unit,
) {
    // Lists the game's pinned maps, reloading them when version changes, and adds a MapGenie link
    // group once one is found for the game's name.
    val context = LocalContext.current
    // Starts empty, so the empty note and pin hint show until the disk read completes.
    var maps by remember(game) { mutableStateOf<List<GuideLibrary.PinnedMap>>(emptyList()) }
    LaunchedEffect(game, version) {
        maps = withContext(Dispatchers.IO) { GuideLibrary.maps(context, game) }
    }
    SettingsGroup(title = stringResource(R.string.bottom_guides_maps)) {
        if (maps.isEmpty()) {
            PanelRow(
                title = stringResource(R.string.bottom_guides_maps_empty),
                subtitle = stringResource(R.string.bottom_guides_pin_hint),
            )
        }
        // Maps are numbered from 1 in list order, and each subtitle is its marker count.
        maps.forEachIndexed { index, map ->
            PanelRow(
                title = stringResource(R.string.bottom_guides_map_name, index + 1),
                subtitle = stringResource(R.string.bottom_guides_markers, map.markers.size),
                testTag = "guides-map",
                leading = { MapThumbnail(map) },
                onClick = remember(onOpenMap, map) { { onOpenMap(map.file) } },
            )
        }
    }
    // Keyed to the name, so a change of name drops any link found for the previous one.
    var mapSite by remember(name) { mutableStateOf<GameLinks.Link?>(null) }
    LaunchedEffect(name) {
        // Without a name no lookup runs, and the map-site group stays hidden.
        if (name == null) return@LaunchedEffect
        val links = withContext(Dispatchers.IO) { GameLinks.links(context, appId, name) }
        // Only the first MapGenie link is offered
        mapSite = links.firstOrNull { it.kind == GameLinks.Kind.MAPGENIE }
    }
    // Returning here omits the map-site group until a MapGenie link has been found.
    val site = mapSite ?: return
    val open = stringResource(R.string.store_open)
    SettingsGroup(title = stringResource(R.string.bottom_guides_find_maps)) {
        PanelRow(
            title = stringResource(R.string.bottom_guides_search_mapgenie),
            subtitle = Uri.parse(site.url).let { "${it.host.orEmpty()}${it.path.orEmpty()}" },
            onClick = remember(onOpen, site) { { onOpen(site.url) } },
            trailing = {
                MapGenieButton(
                    open = open,
                    link = site,
                    onOpen = onOpen,
                )
            },
        )
    }
}
