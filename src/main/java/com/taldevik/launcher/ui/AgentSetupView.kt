/*
 * Renders the coding-agent setup screen: a harness chooser, a readiness card over the setup steps,
 * a switch for inline drawer controls, a done button and a card listing reclaimable storage. On
 * entry, and whenever the chosen harness changes, it runs AgentSetup.check and
 * AgentStorage.measure, and it runs the check again each time the app resumes after a pause. What
 * the screen shows comes from AgentSetup, AgentHost, AgentStorage and AgentDrawerLayout at
 * composition time; the buttons call back into those objects. The helpers lower down map setup
 * steps and storage items to string resources. The pair function starts the device-connection
 * flow.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.PairingGuideActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHarness
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.agent.AgentSetup
import com.taldevik.launcher.agent.AgentStorage
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.session.QuestExperimental

/**
 * Until AgentSetup.runtimeInstalled is true, only the title and a runtime note appear. Once it is
 * true, the screen shows the harness row, the readiness card, the inline switch, an optional done
 * button and the storage card. onDone is called only from the done button.
 */
@Composable
fun AgentSetupView(modifier: Modifier, buttonModifier: Modifier = Modifier, onDone: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val palette = localPalette.current
    val harness = AgentHost.harness

    // Keyed on the harness read during composition, so this runs on first composition and again
    // after AgentHost.choose switches harness, with setup state and storage sizes measured for the
    // new one.
    LaunchedEffect(harness) {
        AgentSetup.check(context)
        AgentStorage.measure(context)
    }
    // The saved inline-controls choice, read once per process.
    LaunchedEffect(Unit) { AgentDrawerLayout.load(context) }

    // Passing lifecycle as the effect key makes a new owner dispose the old observer and register
    // a fresh one.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Re-check setup when the user comes back after leaving the app.
        var away = false
        // The away flag makes only a resume that follows a pause trigger a check. When the
        // observer is added to an already resumed owner, the replayed ON_RESUME is skipped, so the
        // check from the LaunchedEffect above is not repeated on entry.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) away = true
            if (event == Lifecycle.Event.ON_RESUME && away) {
                away = false
                AgentSetup.check(context)
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from calling check after the screen has left
        // composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(stringResource(R.string.agent_setup_title), color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (!AgentSetup.runtimeInstalled) {
            Note(stringResource(R.string.agent_setup_runtime))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The active harness is drawn as a primary button with a no-op click. The others
                // are secondary buttons, disabled while AgentSetup.busy is true, so a switch
                // cannot start during running setup work.
                AgentHarness.all.forEach { option ->
                    if (option == AgentHost.harness) PrimaryButton(option.name, compact = true, modifier = buttonModifier, onClick = {})
                    else SecondaryButton(option.name, enabled = !AgentSetup.busy, compact = true) { AgentHost.choose(context, option) }
                }
            }
            val steps = AgentSetup.Step.entries
            // Counts every step, required or not. For example, four DONE entries out of six steps
            // give the header "4/6".
            val completed = steps.count { AgentSetup.status[it] == AgentSetup.Status.DONE }
            val working = steps.any { AgentSetup.status[it] == AgentSetup.Status.WORKING }
            // Saved across configuration changes. It only changes what is shown once setup is
            // ready and no step is WORKING, because showDetails is forced true otherwise.
            var expanded by rememberSaveable { mutableStateOf(false) }
            // When ready, the summary is the signed-in line plus one part for each optional step
            // that is DONE (GitHub, build tools, prepare), joined with " · ". For example, with
            // GitHub DONE and the other two not, it has two parts.
            val summary = if (AgentSetup.ready) {
                buildList {
                    add(stringResource(R.string.agent_summary_signed_in, AgentHost.harness.name))
                    if (AgentSetup.status[AgentSetup.Step.GITHUB] == AgentSetup.Status.DONE) {
                        add(stringResource(R.string.agent_step_github))
                    }
                    if (AgentSetup.status[AgentSetup.Step.BUILD_TOOLS] == AgentSetup.Status.DONE) {
                        add(stringResource(R.string.agent_summary_lab))
                    }
                    if (AgentSetup.status[AgentSetup.Step.PREPARE] == AgentSetup.Status.DONE) {
                        add(stringResource(R.string.agent_summary_fast))
                    }
                }.joinToString(" · ")
            } else {
                // When not ready, the summary is the title of the first required step that is not
                // DONE, in enum order. It becomes an empty string if every required step is DONE.
                steps
                    .firstOrNull { step ->
                        step.required && AgentSetup.status[step] != AgentSetup.Status.DONE
                    }
                    ?.let { step -> labels(step, AgentHost.harness.name).first }
                    .orEmpty()
            }
            // Details stay open while setup is not ready or any step is working. Tapping the
            // header still flips expanded then, but nothing visible changes until both conditions
            // clear.
            val showDetails = expanded || !AgentSetup.ready || working
            ReadinessCard(
                completed = completed,
                total = steps.size,
                summary = summary,
                expanded = showDetails,
                onToggle = { expanded = !expanded },
                collapsedTrailing = stringResource(
                    if (AgentSetup.ready) R.string.agent_summary_ready else R.string.agent_summary_not_ready
                ),
                complete = AgentSetup.ready
            ) {
                AgentSetupRowContent(steps = steps, pal = palette, ctx = context)
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.agent_drawer_inline),
                        color = colors.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(R.string.agent_drawer_inline_hint),
                        color = palette.onSurfaceVariant,
                        fontSize = 12.5.sp
                    )
                }
                // Writes the choice through AgentDrawerLayout.set. The switch reads
                // AgentDrawerLayout.inline, which was loaded once by the effect above.
                ToggleSwitch(
                    checked = AgentDrawerLayout.inline,
                    label = stringResource(R.string.agent_drawer_inline),
                    modifier = Modifier.testTag("setting-agent-drawer-inline")
                ) {
                    AgentDrawerLayout.set(context, it)
                }
            }
            // The done button also appears when AgentSetup.completed(context) reports true, even
            // if ready is currently false.
            if (AgentSetup.ready || AgentSetup.completed(context)) {
                PrimaryButton(stringResource(R.string.agent_setup_done), fillWidth = true, onClick = onDone)
            }
            StorageCard()
        }
    }
}

/**
 * The setup readiness card: [completed] of [total] steps over the [summary] line; a tap on the
 * header calls [onToggle]. While [expanded] the steps ([content]) show below, else
 * [collapsedTrailing] sits at the header's end. [complete] tints the count with the accent.
 */
@Composable
private fun ReadinessCard(
    completed: Int,
    total: Int,
    summary: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    collapsedTrailing: String,
    complete: Boolean,
    content: @Composable () -> Unit,
) {
    // The same rounded shape is used for clip and border, so the surface fill and the outline line
    // up.
    val palette = localPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .border(1.dp, palette.line, RoundedCornerShape(14.dp)),
    ) {
        // The whole header row is the tap target for onToggle, not only the count or the summary.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "$completed/$total",
                color = if (complete) palette.primary else palette.onSurfaceVariant,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // weight(1f) lets the summary take the space left between the count and the trailing
            // label. Text longer than two lines is cut.
            Text(
                summary,
                color = palette.onBackground,
                fontSize = 14.sp,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            if (!expanded) {
                Text(collapsedTrailing, color = palette.onSurfaceVariant, fontSize = 12.5.sp)
            }
        }
        // A 1dp divider separates the header from the step content, and both appear only while
        // expanded.
        if (expanded) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            content()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KeyPanel(harness: AgentHarness, onSaved: () -> Unit) {
    val context = LocalContext.current
    // Falls back to the harness's first provider when the stored provider id matches none. first()
    // throws if the harness has no providers.
    val provider = harness.providers.firstOrNull { it.id == AgentSetup.provider } ?: harness.providers.first()
    // Keyed on harness id and provider id, so switching either one drops any half-typed key.
    var key by remember(harness.id, provider.id) { mutableStateOf("") }
    // Controls whether the remove button is shown. A provider with a stored key also gets a ✓ in
    // its chip.
    val saved = AgentSetup.keys.contains(provider.id)
    Column(
        Modifier.fillMaxWidth().padding(start = 56.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            harness.providers.forEach { option ->
                val label = if (AgentSetup.keys.contains(option.id)) "${option.name} ✓" else option.name
                // The selected provider is a primary chip with a no-op click. Any other chip
                // switches AgentSetup.provider, which recomposes this panel with the new provider.
                if (option == provider) PrimaryButton(label, compact = true) {}
                else SecondaryButton(label, compact = true) { AgentSetup.provider = option.id }
            }
        }
        // Only custom providers show the server field. Input is trimmed on every edit, so leading
        // and trailing spaces never reach AgentSetup.server.
        if (provider.custom) {
            ToolsField(
                AgentSetup.server,
                { AgentSetup.server = it.trim() },
                stringResource(R.string.agent_key_server_hint),
                tag = "agent-key-server"
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                ToolsField(
                    key,
                    { key = it.trim() },
                    if (provider.custom) stringResource(R.string.agent_key_optional_hint)
                    else stringResource(R.string.agent_key_hint, provider.name),
                    tag = "agent-key"
                )
            }
            // The get-key button appears only when the provider defines keyPage.
            provider.keyPage?.let { page -> SecondaryButton(stringResource(R.string.agent_key_get), compact = true) { AgentSetup.openKeyPage(context, page) } }
            if (saved) SecondaryButton(stringResource(R.string.agent_storage_remove), compact = true) { AgentSetup.removeKey(context, provider) }
            // A custom provider needs a non-blank server and treats the key as optional. Any other
            // provider needs a non-blank key.
            PrimaryButton(
                stringResource(R.string.agent_key_save),
                enabled = if (provider.custom) AgentSetup.server.isNotBlank() else key.isNotBlank(),
                compact = true
            ) {
                // The server is passed only for custom providers, and null otherwise. The field is
                // cleared before onSaved runs.
                AgentSetup.saveKey(context, provider, key, if (provider.custom) AgentSetup.server else null)
                key = ""
                onSaved()
            }
        }
    }
}

@Composable
private fun StorageCard() {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val palette = localPalette.current
    // An item with no measured size counts as 0 and is left out. If every item is 0 or unmeasured,
    // the card is not drawn at all.
    val items = AgentStorage.Item.entries.filter { (AgentStorage.sizes[it] ?: 0L) > 0L }
    if (items.isEmpty()) return
    // The header total is the sum of the listed sizes. For example, items of 300 MB and 200 MB
    // show about 500 MB, formatted by Formatter.formatShortFileSize.
    val total = items.sumOf { AgentStorage.sizes[it] ?: 0L }
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth()
            .clip(Shape14)
            .background(colors.surface)
            .border(1.dp, palette.line, Shape14)
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.agent_storage_title),
                    color = colors.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    Formatter.formatShortFileSize(context, total),
                    color = palette.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
            SecondaryButton(
                stringResource(if (expanded) R.string.common_hide else R.string.setup_details),
                compact = true,
                onClick = { expanded = !expanded }
            )
        }
        if (expanded) {
            // A divider goes above the first row and between rows, but not after the last row, so
            // the card's border closes the list.
            items.forEachIndexed { index, item ->
                if (index == 0) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
                // Confirmation state is kept per item. The first tap swaps the size line for the
                // item's warning in amber. The second tap removes the item.
                var confirming by remember(item) { mutableStateOf(false) }
                // busy comes from AgentStorage.removing, so a removal in progress disables that
                // item's button.
                val busy = AgentStorage.removing[item] == true
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(agentStorageTitle(item)),
                            color = colors.onBackground,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            if (confirming) stringResource(agentStorageWarning(item))
                            else Formatter.formatShortFileSize(context, AgentStorage.sizes[item] ?: 0L),
                            color = if (confirming) attentionAmber else palette.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                    SecondaryButton(
                        stringResource(
                            if (confirming) R.string.agent_storage_confirm
                            else R.string.agent_storage_remove
                        ),
                        enabled = !busy && AgentHost.state != AgentHost.State.WORKING,
                        compact = true,
                        onClick = {
                            if (confirming) {
                                // confirming is reset before the removal starts, so the row
                                // returns to showing its size.
                                confirming = false
                                AgentStorage.remove(context, item)
                            } else confirming = true
                        }
                    )
                }
                if (index < items.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.line))
            }
        }
    }
}

/**
 * Maps each storage item to its title resource. BUILD_TOOLS reuses the setup step's title. The
 * when has no else branch, so adding an Item entry breaks compilation until it is mapped here.
 */
fun agentStorageTitle(item: AgentStorage.Item): Int = when (item) {
    AgentStorage.Item.CLAUDE_CODE -> R.string.agent_storage_claude
    AgentStorage.Item.CODEX -> R.string.agent_storage_codex
    AgentStorage.Item.OPENCODE -> R.string.agent_storage_opencode
    AgentStorage.Item.BUILD_TOOLS -> R.string.agent_step_build
    AgentStorage.Item.SOURCE -> R.string.agent_storage_source
    AgentStorage.Item.CACHES -> R.string.agent_storage_caches
}

/**
 * SOURCE and CACHES have their own warnings. Every other item, meaning the agent installs and
 * build tools, shares the reinstall warning.
 */
fun agentStorageWarning(item: AgentStorage.Item): Int = when (item) {
    AgentStorage.Item.SOURCE -> R.string.agent_storage_source_warning
    AgentStorage.Item.CACHES -> R.string.agent_storage_caches_warning
    else -> R.string.agent_storage_reinstall_warning
}

@Composable
internal fun labels(step: AgentSetup.Step, name: String, key: Boolean = false): Pair<String, String> = when (step) {
    // On devices where QuestExperimental.isSupported is true, the connection hint includes this
    // app's package name. Other devices get the plain hint.
    AgentSetup.Step.CONNECTION -> stringResource(R.string.agent_step_connection) to
        if (QuestExperimental.isSupported)
            stringResource(R.string.agent_step_connection_quest_hint, LocalContext.current.packageName)
        else
            stringResource(R.string.agent_step_connection_hint)
    AgentSetup.Step.INSTALL -> stringResource(R.string.agent_step_install, name) to stringResource(R.string.agent_step_install_hint)
    AgentSetup.Step.SIGN_IN -> stringResource(R.string.agent_step_sign_in, name) to
        if (key) stringResource(R.string.agent_step_sign_in_key_hint) else stringResource(R.string.agent_step_sign_in_hint)
    AgentSetup.Step.GITHUB -> stringResource(R.string.agent_step_github) to stringResource(R.string.agent_step_github_hint)
    AgentSetup.Step.BUILD_TOOLS -> stringResource(R.string.agent_step_build) to stringResource(R.string.agent_step_build_hint)
    AgentSetup.Step.PREPARE -> stringResource(R.string.agent_step_prepare) to stringResource(R.string.agent_step_prepare_hint)
}

/**
 * Returns the button label resource for a step. GITHUB shares the sign-in label, and BUILD_TOOLS
 * shares the install label. CONNECTION follows the same device check as pair below.
 */
internal fun action(step: AgentSetup.Step) = when (step) {
    AgentSetup.Step.CONNECTION -> if (QuestExperimental.isSupported) R.string.agent_action_allow else R.string.agent_action_pair
    AgentSetup.Step.INSTALL -> R.string.agent_action_install
    AgentSetup.Step.SIGN_IN -> R.string.agent_action_sign_in
    AgentSetup.Step.GITHUB -> R.string.agent_action_sign_in
    AgentSetup.Step.BUILD_TOOLS -> R.string.agent_action_install
    AgentSetup.Step.PREPARE -> R.string.agent_action_prepare
}

internal fun pair(context: Context) {
    // On the supported Quest path, pairing is replaced by AgentSetup.trustOnDevice, and the
    // pairing service is not started.
    if (QuestExperimental.isSupported) {
        AgentSetup.trustOnDevice(context)
        return
    }
    // If notifications are off, this only opens the app's notification settings and returns. The
    // user has to start pairing again afterwards. FLAG_ACTIVITY_NEW_TASK allows the start from a
    // context that is not an activity.
    if (!WirelessAdbPairingService.notificationsEnabled(context)) {
        context.startActivity(
            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return
    }
    // The pairing service starts first, then the pairing guide opens over it.
    WirelessAdbPairingService.start(context)
    PairingGuideActivity.start(context, null, false)
}
