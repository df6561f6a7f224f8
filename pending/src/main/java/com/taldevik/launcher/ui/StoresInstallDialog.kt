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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Install where?": an optional language picker and the list of install targets
 * for [item]. */
@Composable
fun InstallWhereDialog(item: CatalogItem, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme

    val show = rememberShown(onDismiss)
    // Dismissing only sets the visible state's target to false; onDismiss is handed to
    // rememberShown rather than called here.
    val dismiss = remember(show) { { show.targetState = false } }
    val targets = remember { StoreInstallRoot.targets(ctx) }
    val remembered = remember { SessionPrefs.storesInstallTarget(ctx) }
    // indexOfFirst gives -1 when the remembered path is not among the current targets, so
    // coerceAtLeast(0) falls back to the first target.
    val startIndex = targets.indexOfFirst { it.root.absolutePath == remembered }
        .coerceAtLeast(0)
    // One requester per target, in the same order, so startIndex indexes both lists.
    val requesters = remember { List(targets.size) { FocusRequester() } }

    val askLang = StoreLanguage.selectable(item.store)
    val globalLang = StoreLanguage.preferredCode(ctx)
    val languages = remember { mutableStateOf(StoreLanguage.fallbackList(item.store)) }
    // Keyed on globalLang, so a change of the preferred language re-picks from the current list.
    val language = remember(globalLang) {
        mutableStateOf(StoreLanguage.pick(languages.value, globalLang))
    }
    val langMenu = remember { mutableStateOf(false) }

    // AppDialog is created with autoFocus = false, so this effect puts focus on the remembered
    // target instead.
    LaunchedEffect(Unit) { focusWithinFrames({ false }) { requesters[startIndex] } }

    // GOG only: replace the fallback list with the languages the server lists.
    LaunchedEffect(item.key) {
        if (item.store != Store.GOG) return@LaunchedEffect
        val got = withContext(Dispatchers.IO) { listLanguages(ctx, item) }
        // An empty result keeps the fallback list and the current selection.
        if (got.isEmpty()) return@LaunchedEffect
        languages.value = got
        // Re-pick against the server list, passing the current choice as the preference.
        language.value = StoreLanguage.pick(got, language.value)
    }

    AppDialog(
        visibleState = show,
        onDismiss = dismiss,
        labelPrefix = "installWhere",
        maxWidth = if (targets.size > 2) 600.dp else 440.dp,
        autoFocus = false,
    ) {
        Rise(index = 0) { InstallWhereHeader(item, cs, dismiss) }
        if (askLang) {
            Rise(index = 1) { LanguageMenu(cs, language, langMenu, languages) }
        }
        // The list's rise index follows the language row when shown, keeping the indices
        // contiguous.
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

    // The same source feeds hoverable and clickable, so the hot state covers both hover and focus.
    val source = remember { MutableInteractionSource() }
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
        // Folder wins over sdCard when both flags are set.
        val pickIcon = when {
            folder -> Icons.Outlined.Folder
            sdCard -> Icons.Outlined.SdCard
            else -> Icons.Outlined.Smartphone
        }
        // IntrinsicSize.Min row height plus fillMaxHeight and a 1:1 aspect ratio make the icon a
        // square as tall as the text column.
        Icon(pickIcon, null, Modifier.fillMaxHeight().aspectRatio(1f), if (focused) t.signal else cs.onBackground)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = cs.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = if (error) cs.error else cs.onSurfaceVariant,
                fontSize = 12.sp, maxLines = 2)
        }
    }
}
