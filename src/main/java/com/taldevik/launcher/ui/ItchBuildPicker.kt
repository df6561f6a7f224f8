/*
 * Shows a dialog listing the uploads of an itch.io game and acts on the one picked.
 * ItchBuildPicker resolves the game id, fetches the upload list on the IO dispatcher and shows, in
 * turn, a progress bar, a failure or empty message, or one UploadRow per upload. A row either
 * hands its upload to install, which copies the item with that upload's size and id, closes the
 * dialog and asks StoresState to install it, or opens the store page through openStoreUrl.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.itch.ItchApi
import com.taldevik.launcher.stores.itch.ItchAuth
import com.taldevik.launcher.stores.itch.ItchGame
import com.taldevik.launcher.stores.itch.ItchUploads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Opens [item]'s store page in the browser; nothing happens when it has none. */
internal fun openStoreUrl(context: Context, item: CatalogItem) {
    // A blank URL returns before any intent is built, and runCatching swallows a failed
    // startActivity, such as when no app can open the link.
    if (item.storeUrl.isBlank()) return
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Picks which upload of the itch.io game [item] to install: the Windows uploads install (the
 * installer takes the picked upload's id), the others open the game's page.
 */
@Composable
fun ItchBuildPicker(item: CatalogItem, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val colors = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    // Null means the list is still loading; keying remember on item resets both states when a
    // different item is shown.
    var uploads by remember(item) { mutableStateOf<List<JSONObject>?>(null) }
    var failed by remember(item) { mutableStateOf(false) }
    val install: (JSONObject) -> Unit = install@{ upload ->
        if (!shown.targetState) return@install
        // A size of zero or less falls back to the item's own size; uploadId is added beside
        // existing extras such as downloadKeyId.
        val picked = item.copy(
            sizeBytes = ItchUploads.size(upload).takeIf { it > 0 } ?: item.sizeBytes,
            extra = item.extra + mapOf("uploadId" to upload.optString("id")),
        )
        close()
        StoresState.requestInstall(context, picked)
    }
    LaunchedEffect(item) {
        // An unresolved game id skips the request and leads straight to the failure message.
        val gameId = ItchGame.resolveId(item)
        val list = if (gameId == null) null else withContext(Dispatchers.IO) {
            // A missing downloadKeyId is sent as an empty string.
            val all = ItchApi.uploads(ItchAuth.key(appContext), gameId, item.extra["downloadKeyId"].orEmpty())
            // A null response stays null and counts as a failure; array entries that are not JSON
            // objects are dropped.
            all?.let { a -> (0 until a.length()).mapNotNull(a::optJSONObject) }
        }
        // Exactly one of failed or uploads is set, so the dialog leaves the loading state either
        // way.
        if (list == null) { failed = true; return@LaunchedEffect }
        uploads = list
    }
    AppDialog(shown, onDismiss = close, label = "itchBuilds", maxWidth = 460.dp) {
        DialogTitleRow(title = stringResource(R.string.stores_itch_pick_title), onClose = close)
        Text(
            text = item.title, color = colors.onSurfaceVariant, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        val list = uploads
        // Order matters: failure is checked before the null list, so a failed load never shows the
        // progress bar.
        when {
            failed -> Text(
                text = stringResource(R.string.stores_itch_no_upload), color = colors.onSurfaceVariant,
                fontSize = 13.sp,
            )
            list == null ->
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            list.isEmpty() -> Text(
                text = stringResource(R.string.stores_itch_pick_none), color = colors.onSurfaceVariant,
                fontSize = 13.sp,
            )
            else -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying each row by upload id keeps its state tied to the same upload if the list
                // changes.
                for (upload in list) key(upload.optString("id")) {
                    UploadRow(item, upload, onInstall = { install(upload) })
                }
            }
        }
    }
}

@Composable
private fun UploadRow(item: CatalogItem, upload: JSONObject, onInstall: () -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val platforms = ItchUploads.platforms(upload)
    // Only a Windows upload of a free or owned item installs; a Windows upload of an unowned paid
    // game opens the store page instead.
    val canInstall = ItchUploads.windows(upload) && (item.isFree || item.owned)
    // Linux uploads that cannot be installed get the "coming soon" label and are not highlighted.
    val linuxOnly = "linux" in platforms && !canInstall
    val size = ItchUploads.size(upload).takeIf { it > 0 }?.let { formatBytes(it) }
    val names = platforms.map { platformName(it) }.joinToString(", ")
    // Platform names and the formatted size joined by a dot; the size is left out when the upload
    // reports none.
    val detail = listOfNotNull(names, size).joinToString(" · ")
    ListRow(
        highlighted = !linuxOnly,
        onClick = { if (canInstall) onInstall() else openStoreUrl(context, item) },
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = ItchUploads.filename(upload).ifBlank { item.title },
                color = colors.onBackground, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = detail, color = colors.onSurfaceVariant, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Rows that neither install nor are Linux-only carry no trailing label.
        if (canInstall || linuxOnly) {
            Text(
                text = stringResource(if (canInstall) R.string.stores_install else R.string.stores_itch_build_linux_soon),
                color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
            )
        }
    }
}

@Composable
private fun platformName(platform: String): String = stringResource(
    when (platform) {
        "osx" -> R.string.stores_itch_build_macos
        "linux" -> R.string.stores_itch_build_linux
        "windows" -> R.string.stores_itch_build_windows
        else -> R.string.stores_itch_build_web
    },
)
