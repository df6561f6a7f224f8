package com.taldevik.launcher.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.agent.AgentDraft
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.R

/**
 * The agent's chat page: transcript, composer and the model / usage / history / process / tools
 * panels. [visible] is whether it is on screen now (input is taken only then); [empty] says the
 * chat has no entries yet, so the composer opens at once. [inline] lays the model chip and usage
 * ring into the composer; a [menuSlot] (the pet's chat card) takes them into its header instead
 * of the page's top bar, whose back arrow runs [onBack].
 */
@Composable
fun AgentPage(
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    visible: Boolean,
    empty: Boolean,
    inline: Boolean = false,
    menuSlot: AgentMenuSlot? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val composerState = remember { ComposerState() }
    val panel = remember { mutableStateOf(AgentPanel.NONE) }
    val draft = remember { AgentDraft.state(context) }
    val started = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    val menuOpen = remember { mutableStateOf(false) }

    // A second tap on the open panel closes it.
    val togglePanel: (AgentPanel) -> Unit = remember(panel) {
        { next -> panel.value = if (panel.value == next) AgentPanel.NONE else next }
    }
    val inlineControls: @Composable () -> Unit = {
        AnimatedVisibility(visible = true) { AgentPageContentInlineControls(panel, Modifier, togglePanel) }
    }
    val topBar: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.mode_back))
                }
            }
            Box(Modifier.weight(1f))
            inlineControls()
            AgentMoreMenu(menuOpen, panel)
        }
    }

    // The page loads the saved choices and chat and starts the guest-request poll.
    LaunchedEffect(Unit) { AgentHost.refresh(context) }

    // Input waits for the host to be started, and stops with it.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> started.value = true
                Lifecycle.Event.ON_STOP -> started.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        AgentPageContentLifecycleDispose(lifecycle, observer)
    }

    // While shown, the window resizes for the keyboard, so the composer stays above it.
    DisposableEffect(visible) {
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull(AgentPageContentActivityFilter) as Activity?
        val window = activity?.window
        val previousMode = if (visible) window?.attributes?.softInputMode else null
        if (visible) window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        AgentPageContentWindowDispose(visible, previousMode, window)
    }

    // A shown full page counts as the agent being on screen, which hides the pet; the pet's own
    // chat card (a menu slot) does not count.
    DisposableEffect(visible, menuSlot) {
        val counts = visible && menuSlot == null
        if (counts) AgentPet.agentOnScreen += 1
        AgentPageContentCountDispose(counts)
    }

    // The header controls go to the host's slot while the page is shown in one.
    if (menuSlot != null) {
        DisposableEffect(menuSlot) {
            menuSlot.content = inlineControls
            AgentPageContentMenuSlotDispose(menuSlot)
        }
    }

    // A fresh chat opens the composer as soon as it is shown.
    LaunchedEffect(visible) {
        if (visible && empty) composerState.open()
    }

    // Without its CLI the page offers the setup instead of the chat.
    if (AgentHost.state == AgentHost.State.MISSING) AgentSetupView(modifier)
    else BoxWithConstraints(modifier.pointerInput(composerState, TapOutsideDismiss(composerState, focusManager, panel))) {
        val content = AgentPageBoxContent(
            composerState, panel, menuSlot, inline, topBar, focusManager, draft, visible,
            inlineControls, started, menuOpen,
        )
        with(content) { invoke() }
    }
}

/** A round icon action in an agent header, such as the pet card's close button. */
@Composable
fun HeaderAction(
    icon: ImageVector,
    description: String,
    tag: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, modifier = modifier.size(size).testTag(tag)) {
        Icon(icon, description)
    }
}

/** The header of a panel that takes the whole page (history, processes, tools): back and title. */
@Composable
fun AgentPanelBar(title: String, onBack: () -> Unit) {
    // The panel replaces the transcript and composer, so focus moves to its back button rather
    // than being left on nothing.
    val back = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { back.requestFocus() } }
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        HeaderAction(
            Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.mode_back), "agent-panel-back",
            modifier = Modifier.focusRequester(back), onClick = onBack,
        )
        Text(
            title, Modifier.weight(1f).padding(start = 4.dp), color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The transcript: every entry except delegated tool calls, which show inside the call that made
 * them. While [follow] holds, each new entry scrolls the list to its end. [onRevise] opens the
 * composer to revise a plan; [onSent] runs after a choice is sent.
 */
@Composable
fun AgentConversation(
    modifier: Modifier,
    listState: LazyListState,
    follow: Boolean,
    onRevise: () -> Unit,
    onSent: () -> Unit,
) {
    val entries = AgentHost.entries
    val working = AgentHost.state == AgentHost.State.WORKING
    val shown = entries.indices.filter { i ->
        val entry = entries[i]
        !(entry is AgentHost.Entry.Used && entry.parent.isNotEmpty())
    }
    // The running turn starts at the last question.
    val start = entries.indexOfLast { it is AgentHost.Entry.Asked }
    LaunchedEffect(entries.size, follow) {
        if (follow) agentPageScrollToLatest(listState)
    }
    LazyColumn(modifier, state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(shown.size) { position ->
            AgentConversationItem(shown, working, start, onRevise, onSent)(this, position)
        }
    }
}

/** The composer under the transcript, with its inline controls. */
@Composable
internal fun AnimatedVisibilityScope.AgentComposerBar(
    composerState: ComposerState,
    draft: MutableState<String>,
    visible: Boolean,
    inlineControls: @Composable () -> Unit,
    panel: MutableState<AgentPanel>,
    toLatest: () -> Unit,
    inline: Boolean,
    started: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
) {
    with(AgentPageContentVisibilityLambda(composerState, draft, visible, inlineControls, panel, toLatest, inline, started, menuOpen)) {
        Content()
    }
}
