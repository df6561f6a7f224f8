/*
 * Shows a full-screen artwork slideshow while an Xbox title launches, filling it with image URLs
 * found on a background thread. XboxLaunchArt owns the Compose state: load appends URLs to the
 * snapshot list through runOnUiThread, view hosts LaunchArt bound to that list and the visible
 * flag, and hide clears both flags so the overlay fades out. LaunchArt advances an index every
 * SLIDE_MS and cross-fades between Slide frames, each of which zooms and pans its image for a
 * little longer than one slide interval.
 */
package com.taldevik.launcher.stores.xbox

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.ui.TaldeVikTheme
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.taldevik.launcher.R

/**
 * Art shown while an Xbox title launches. Loading is best-effort: a missing image or failed lookup is
 * only logged.
 */
class XboxLaunchArt(private val activity: Activity, private val log: (String) -> Unit) {

    /** Image URLs to show; a snapshot list so the UI recomposes as entries are added. */
    internal val urls: SnapshotStateList<String> = mutableStateListOf<String>()
    /**
     * Compose state that drives the AnimatedVisibility in LaunchArt; it is written only on the UI
     * thread, from hide.
     */
    private var visible by mutableStateOf(true)

    /** False once [hide] has been called. */
    @Volatile var shown = true
        private set

    /**
     * The view reads visible inside setContent, so a later hide recomposes this view and starts
     * the fade-out.
     */
    fun view(title: String, onCancel: () -> Unit): ComposeView =
        ComposeView(activity).apply {
            setContent { TaldeVikTheme { LaunchArt(urls, title, visible, onCancel) } }
        }

    /**
     * Looks up art for [product] off the main thread: the cached library image first, then the catalog's
     * launch art, each added to [urls] on the UI thread.
     */
    fun load(product: String) {
        // With an empty product no lookup runs, urls stays empty, and the overlay shows only the
        // black background, the title and the cancel pill.
        if (product.isEmpty()) return
        val app = activity.applicationContext
        Thread({
            try {
                // Without a signed-in Xbox account the thread ends and adds nothing.
                val msa = StoreAccounts.signedInAs(app, Store.XBOX) ?: return@Thread
                val xbox = XboxLibraryCache.read(app, msa, Xodus.market())
                val fallback = xbox?.games?.firstOrNull { it.id == product }?.imageUrl
                // The cached library image is added only if the list is still empty when the UI
                // thread runs, so it becomes the first slide and catalog art is appended after it.
                if (fallback != null) activity.runOnUiThread { if (urls.isEmpty()) urls.add(fallback) }
                val portrait = XboxCatalog.launchArt(product)
                // The filter runs on the UI thread against the current list, so URLs that are
                // already shown, such as the library image, are not added again.
                if (portrait.isNotEmpty()) activity.runOnUiThread { urls.addAll(portrait.filter { it !in urls }) }
            } catch (error: Throwable) {
                // Only the exception's class name is logged; any URLs added before the failure
                // stay on screen.
                log("launch art: ${error.javaClass.simpleName}")
            }
        }, "launch-art").start()
    }

    fun hide() {
        shown = false
        activity.runOnUiThread { visible = false }
    }
}

/**
 * Interval between slides in milliseconds; each Slide animates for 5,200 + 1,600 = 6,800 ms, so
 * the outgoing image is still moving during the 1,400 ms cross-fade.
 */
private const val SLIDE_MS = 5_200L

/** Full-screen rotating poster overlay shown while a game launches. */
@Composable
fun LaunchArt(
    images: List<String>,
    title: String,
    visible: Boolean,
    onCancel: () -> Unit,
) {
    // Fades in over 400 ms and out over 700 ms when hide flips visible.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(400)),
        exit = fadeOut(tween(700)),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The index survives recomposition, and the Crossfade reduces it modulo the list size
            // before use.
            val idx = remember { mutableIntStateOf(0) }
            // Keyed on images.size, so each appended URL restarts the loop and the next advance
            // comes SLIDE_MS after the latest addition; with 3 images, index 2 advances to (2 + 1)
            // % 3 = 0.
            LaunchedEffect(images.size) {
                while (true) {
                    kotlinx.coroutines.delay(SLIDE_MS)
                    if (images.size > 1) idx.intValue = (idx.intValue + 1) % images.size
                }
            }
            // Cross-fade between artwork.
            Crossfade(
                targetState = images.getOrNull(idx.intValue % images.size.coerceAtLeast(1)),
                animationSpec = tween(1400),
                label = "launch-art",
            ) { url ->
                if (url != null) Slide(url, images.indexOf(url))
            }

            // Dark gradient so the title stays readable.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color(0x66000000),
                        0.45f to Color(0x22000000),
                        0.78f to Color(0xB3000000),
                        1f to Color(0xF2000000),
                    )
                )
            )

            // The 220 dp end padding keeps the two-line title clear of the cancel pill in the
            // bottom-right corner.
            Text(
                title,
                Modifier.align(Alignment.BottomStart).padding(start = 40.dp, end = 220.dp, bottom = 34.dp),
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // B / Cancel pill.
            Row(
                Modifier
                    .align(Alignment.BottomEnd).padding(end = 40.dp, bottom = 30.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x99000000))
                    .pointerInput(Unit) { detectTapGestures(onTap = { onCancel() }) }
                    .semantics(mergeDescendants = true) {
                        // Taps and accessibility clicks both call onCancel, and returning true
                        // reports the action as handled.
                        role = Role.Button; onClick { onCancel(); true }
                    }
                    .padding(start = 8.dp, end = 18.dp, top = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A red round badge with a "B" label, shown next to the cancel text.
                Box(
                    Modifier.size(28.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(0xFFE5484D)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("B", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // Shared cancel string resource, drawn in white beside the badge.
                Text(stringResource(R.string.common_cancel), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * One artwork frame that slowly zooms and pans while it is the Crossfade's current state.
 */
@Composable
private fun Slide(url: String, index: Int) {
    val context = LocalContext.current
    // 0f → 1f progress drives a slow Ken-Burns zoom + pan during the slide's lifetime.
    val progress = remember(url) { Animatable(0f) }
    // The Animatable and the effect are both keyed on url, so each new image starts its linear
    // 6,800 ms run from 0.
    LaunchedEffect(url) {
        progress.animateTo(1f, tween(SLIDE_MS.toInt() + 1_600, easing = LinearEasing))
    }
    // The pan direction alternates with the image's position in the list, so even positions drift
    // right and odd positions drift left.
    val pan = if (index % 2 == 0) 1f else -1f
    AsyncImage(
        model = ImageRequest.Builder(context).data(url).crossfade(500).build(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            // For example, at t = 0.5 the scale is 1.11 and the offset is zero.
            val t = progress.value
            val s = 1.06f + 0.1f * t
            scaleX = s; scaleY = s
            // For pan 1 on a 1,920 px wide view, t = 0 gives -38.4 px and t = 1 gives +38.4 px,
            // which stays inside the area the scale adds.
            translationX = pan * (t - 0.5f) * size.width * 0.04f
        },
        contentScale = ContentScale.Crop,
    )
}
