package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.webkit.WebView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GameLinks
import com.taldevik.launcher.session.GuideLibrary
import java.io.File
import kotlinx.coroutines.CoroutineScope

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
    // This pass only fills in outWidth and outHeight and returns no bitmap, so the full image is
    // never held in memory just to measure it.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    val opts = BitmapFactory.Options().apply {
        // A sample size of n decodes every nth pixel in each direction, so 2 on an 8000x6000 file
        // gives a 4000x3000 bitmap.
        inSampleSize = MapMarkers.sampleSize(bounds.outWidth, bounds.outHeight, 4096)
    }
    // decodeFile returns null for data it can't decode, and runCatching turns any thrown error
    // into null as well, so callers only ever see a bitmap or null.
    BitmapFactory.decodeFile(file.path, opts)?.asImageBitmap()
}.getOrNull()
/**
 * This when has no else branch, so adding a Kind fails to compile until it gets a label here.
 * MAPGENIE takes the search label rather than a link label.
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
/**
 * Only "youtube" has its own label; every other id, including unknown ones, shows the GameFAQs
 * label.
 */
private fun searchLabel(id: String): Int = when (id) {
    "youtube" -> R.string.bottom_guides_search_youtube
    else -> R.string.bottom_guides_link_gamefaqs
}
/**
 * Any tier outside these four, including a misspelled or differently cased one, is labelled
 * borked.
 */
internal fun tierLabel(tier: String): Int = when (tier) {
    "bronze" -> R.string.bottom_guides_tier_bronze
    "silver" -> R.string.bottom_guides_tier_silver
    "gold" -> R.string.bottom_guides_tier_gold
    "platinum" -> R.string.bottom_guides_tier_platinum
    else -> R.string.bottom_guides_tier_borked
}
/**
 * These keys must match tierLabel so that a tier's color and its label agree; unknown tiers get
 * the borked red.
 */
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
// Forwarding shims for the guide panel and reader callbacks.
fun guidesPanelImageHandler(scope: CoroutineScope, key: String, label: String, context: Context, message: String, nameState: MutableState<String?>, tabState: MutableIntState, image: String): Unit = openGuidesPanelImage(scope, key, label, context, message, nameState, tabState, image)
fun guidesPanelWebViewHandler(context: Context, key: String, message: String, nameState: MutableState<String?>, tabState: MutableIntState, view: WebView): Unit = onGuidesPanelWebView(context, key, message, nameState, tabState, view)
/**
 * context and ctx are both Context and are forwarded in this order, so swapping them at a call
 * site still compiles.
 */
fun guideReaderWebViewFactory(html: String, context: Context, zoom: Float, setController: (WebView) -> Unit, refocusController: () -> Unit, onTitle: (String) -> Unit, onChange: (String, Float) -> Unit, ctx: Context): WebView = createGuideReaderWebView(html, context, zoom, setController, refocusController, onTitle, onChange, ctx)
