package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Edits the art of [target], whose slots [describe] reports, and, given
 *  [launchAppId], the launch options of that app. */
@Composable
private fun ArtOnlyEditor(
    name: String,
    target: ArtTarget?,
    key: Any?,
    describe: Context.() -> List<AddedGameArt.SlotState>,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    launchAppId: Int? = null,
) {
    val context = LocalContext.current.applicationContext
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val state = rememberShown(onDismiss)
    // Closing only flips the shown state. onDismiss is handed to rememberShown rather than called
    // here.
    val dismiss = remember(state) { { state.targetState = false } }
    val revision = remember { mutableIntStateOf(0) }
    val slots = remember { mutableStateOf(emptyList<AddedGameArt.SlotState>()) }
    val selected = remember { mutableStateOf<AddedGameArt.Slot?>(null) }
    val showLogo = remember { mutableStateOf(false) }
    val launchOpts = remember { mutableStateOf<String?>(null) }
    val optsReload = remember { mutableIntStateOf(0) }
    val launchDraft = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pendingLaunch = remember { mutableStateOf<String?>(null) }
    // Read here so that a bumped revision recomposes and rekeys the loads below.
    val artRevision = revision.intValue
    // Where the logo sits on the box art; null until it is known.
    val boxFrame = rememberLogoPosition(target, artRevision)
    // Reloads the slot list whenever a chooser or the logo page reports a change, which bumps the
    // revision, or when key changes. With a null target the list stays empty.
    LaunchedEffect(artRevision, key) {
        if (target != null) slots.value = withContext(Dispatchers.IO) { context.describe() }
    }
    val optsRevision = optsReload.intValue
    // Rereads the stored options when the app changes or after a successful write bumps
    // optsReload.
    LaunchedEffect(launchAppId, optsRevision) {
        if (launchAppId != null) launchOpts.value = withContext(Dispatchers.IO) { artOnlyEditorLaunchOptions(context, launchAppId) }
    }
    val focus = remember { FocusRequester() }
    // Moves focus into the dialog once its first control is there.
    LaunchedEffect(Unit) { focusWithinFrames({ false }) { focus } }
    AppDialog(state, dismiss, "artEditor", false, maxWidth = 460.dp) {
            Column(Modifier.fillMaxWidth().padding(DeckFrame.Dialog), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An app id takes precedence, so the launch-options heading wins even when art can
                // be edited too.
                when {
                    launchAppId != null -> {
                        Text(stringResource(R.string.edit_art), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                        Text(name, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant, maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                    target != null -> {
                        Text(stringResource(R.string.artwork_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                        Text(stringResource(R.string.artwork_message, name),
                            style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
                    }
                    else -> {
                        Text(stringResource(R.string.edit_launch_options), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
                        Text(name, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant, maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    }
                }
                if (target != null) {
                    ArtPicker(
                        slots = slots.value,
                        modifier = Modifier.animateSection(),
                        onSelect = { selected.value = it },
                        // Dropping a logo into the box opens the placement page.
                        onLogoInBox = if (target == ArtTarget.Portrait && boxFrame != null) ({ showLogo.value = true }) else null,
                    )
                    if (target == ArtTarget.Portrait) {
                        // Opens the logo placement page.
                        Row(Modifier.animateSection().fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            androidx.compose.material3.OutlinedButton(
                                onClick = { showLogo.value = true },
                                modifier = Modifier.weight(1f).focusRequester(focus),
                            ) { Text(stringResource(R.string.artwork_logo_placement), maxLines = 1) }
                        }
                    }
                }
                if (launchAppId != null) {
                    // Without art controls, no focus requester is attached to the edit button.
                    val field = if (target != null) Modifier.fillMaxWidth().focusRequester(focus) else Modifier
                    val opts = launchOpts.value
                    // Options still null (not loaded yet, or none returned) keep the edit button
                    // disabled.
                    val built = opts == null
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.edit_launch_options), style = MaterialTheme.typography.labelSmall,
                        color = colors.onSurfaceVariant)
                    // The current options; the button below opens a text dialog to edit them.
                    Text(
                        opts ?: "",
                        style = MaterialTheme.typography.bodySmall, color = colors.onSurface,
                        maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    androidx.compose.material3.OutlinedButton(
                        onClick = { launchDraft.value = opts ?: "" }, enabled = !built && !busy.value,
                        modifier = field.animateSection(),
                    ) { Text(stringResource(R.string.artwork_launch_edit)) }
                    // An edit that has not been written yet stays on screen.
                    val pending = pendingLaunch.value
                    if (pending != null) {
                        Text(pending, style = MaterialTheme.typography.labelSmall,
                            color = colors.error, modifier = Modifier.animateSection())
                    }
                }
            }
    }
    val draft = launchDraft.value
    // Edits the launch options only when an app id is given.
    if (draft != null && launchAppId != null) {
        TextEntryDialog(stringResource(R.string.edit_launch_options), draft,
            { launchDraft.value = null },
            { typed ->
                if (typed == draft) return@TextEntryDialog
                // Shown in the error colour until the write succeeds. After a failed write it
                // stays on screen, and the loaded options are left as they were.
                pendingLaunch.value = typed
                scope.launch {
                    // The edit stays pending until the write succeeds.
                    busy.value = true
                    val ok = withContext(Dispatchers.IO) { setLaunchOptions(context, launchAppId, typed) }
                    busy.value = false
                    // Shows the typed text at once, then rereads the stored value to confirm it.
                    if (ok) { launchOpts.value = typed; optsReload.intValue++; pendingLaunch.value = null }
                }
            })
    }
        if (target != null) {
            // The chooser looks the slot's state up in the list loaded so far.
            selected.value?.let { slot ->
                ArtChooserDialog(
                    target, slot, slots.value.firstOrNull { it.slot == slot },
                    { selected.value = null },
                    { dismiss(); selected.value = null },
                    { onChanged(); revision.intValue++ },
                )
            }
            // The logo placement page over the box art.
            if (showLogo.value && boxFrame != null) {
                LogoPositionHost(
                    target, slots.value, boxFrame,
                    { showLogo.value = false },
                    { dismiss(); showLogo.value = false },
                    { onChanged(); revision.intValue++ },
                )
            }
        }
}
