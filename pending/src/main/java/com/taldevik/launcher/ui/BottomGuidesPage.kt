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

@Composable
internal fun GuidesPanel(runningGame: () -> String?) {
    val context = LocalContext.current
    val gameId = rememberShownGame(runningGame)
    if (gameId == null) {
        PanelNote(stringResource(R.string.bottom_guides_no_game))
        return
    }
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
    val section = remember(gameId) { mutableStateOf(GuideSection.GUIDES) }
    val tag = remember(gameId) { mutableStateOf<String?>(null) }
    val guides = remember(gameId) { mutableStateOf<GuideList>(GuideList.Loading) }
    val cookies = remember(gameId) { mutableStateOf<String?>(null) }
    val gameName = remember(gameId) { mutableStateOf<String?>(null) }
    val openMap = remember(gameId) { mutableStateOf<File?>(null) }
    // Full-screen chrome while a guide or an opened map is showing.
    if (reading.value != null || openMap.value != null) {
        // Called before the early returns below, so both the map viewer and the reader get
        // full-screen chrome.
        FullScreenChrome()
    }
    val mapsRevision = remember(gameId) { mutableIntStateOf(0) }
    val pendingAnchor = remember(gameId) { mutableStateOf<String?>(null) }

    // Copy the session cookies into the WebView's jar, then build the cookie
    // header for Steam's hosts and look up the game's name.
    LaunchedEffect(gameId) {
        val raw = withContext(Dispatchers.IO) { loadCookies(context) }
        val jar = CookieManager.getInstance()
        for (cookie in raw) {
            // Each setCookie is awaited in turn, so the WebView jar holds every cookie before
            // cookies.value is set and any guide page or fetch can start.
            suspendCancellableCoroutine { done ->
                jar.setCookie("https://${cookie.host}", cookie.header) { done.resume(Unit) }
            }
        }
        // Until this runs cookies.value stays null, which holds back the guide fetch below. With
        // no cookies it becomes an empty string, not null, so the fetch still runs.
        cookies.value = raw
            .filter { steamChatAllows(it.host) }
            .joinToString("; ") { it.header.substringBefore(';') }
        gameName.value = withContext(Dispatchers.IO) { loadGameName(context, gameId) }
    }

    LaunchedEffect(gameId, tag.value, cookies.value) {
        val cookie = cookies.value ?: return@LaunchedEffect
        // Reset on every tag or cookie change so the previous tag's list is never shown while the
        // new one loads.
        guides.value = GuideList.Loading
        val found = withContext(Dispatchers.IO) {
            loadGuides(gameId, cookie, tag)
        }
        // A null result from loadGuides shows as Failed, not as an empty list.
        guides.value = found?.let { GuideList.Found(it) } ?: GuideList.Failed
    }

    val pinnedToast = stringResource(R.string.bottom_guides_pinned)
    val pinFailed = stringResource(R.string.bottom_guides_pin_failed)
    val savedNote = stringResource(R.string.bottom_guides_saved_note)
    // An open map takes precedence over the reader and the tabs; the return skips both.
    openMap.value?.let { file ->
        val closeMap = remember(openMap, mapsRevision) { {
            openMap.value = null
            // Bumping the revision makes the Maps and Saved tabs reread their listings after a map
            // closes or is deleted.
            mapsRevision.intValue += 1
        } }
        val deleteMap = remember(file, openMap, mapsRevision) { {
            GuideLibrary.delete(file)
            openMap.value = null
            mapsRevision.intValue += 1
        } }
        MapViewer(
            file = file,
            onClose = closeMap,
            onDelete = deleteMap,
        )
        return
    }
    reading.value?.let { url ->
        key(gameIdKey, url) {
            // The saved scroll applies only if the saved place is for this same url; otherwise
            // reading starts at the top.
            val place = SteamGuides.place(context, gameIdKey)
                ?.takeIf { it.url == url }
            val anchor = pendingAnchor.value
            val closeReader = remember(reading, pendingAnchor) { {
                reading.value = null
                pendingAnchor.value = null
            } }
            val savePlace = remember(context, gameIdKey) { { saveUrl: String, fraction: Float ->
                SteamGuides.savePlace(context, gameIdKey, saveUrl, fraction)
            } }
            val pinGuide = remember(context, gameIdKey, pendingAnchor, savedNote, mapsRevision) {
                pinHandler(context, gameIdKey, savedNote, pendingAnchor, mapsRevision)
            }
            val pinResult = remember(scope, context, gameIdKey, pendingAnchor, pinnedToast, pinFailed, mapsRevision) {
                resultHandler(scope, pinnedToast, pinFailed, context, gameIdKey, pendingAnchor, mapsRevision)
            }
            // Unlike closeReader, this leaves pendingAnchor as it is.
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
        return
    }

    PanelColumn {
        TabStrip(
            titles = GuideSection.entries.map { stringResource(it.label) },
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
                GuideSection.SAVED -> SavedSection(gameIdKey, mapsRevision.intValue,
                    remember(reading) { { file: File -> reading.value = Uri.fromFile(file).toString() } },
                    remember(mapsRevision) { { file: File ->
                        GuideLibrary.delete(file)
                        mapsRevision.intValue += 1
                    } },
                )
            }
        }
    }
}
