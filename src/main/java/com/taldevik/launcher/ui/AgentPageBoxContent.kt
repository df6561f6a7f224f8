/*
 * Renders the agent page inside a constrained box as one column that switches on the current
 * panel. History, processes and tools each replace the page with a title bar and a panel filling
 * the rest. Any other panel shows the optional top bar, an optional model or usage sheet, the
 * transcript and the composer. The transcript tracks a local detached flag that follows the user's
 * drags, a chat change and reaching the end of the list. That flag decides whether the transcript
 * stays pinned when its box shrinks and whether a jump-to-latest button replaces the composer.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import kotlinx.coroutines.launch

/** box content slot — the wrapper column + panels. */
internal class AgentPageBoxContent(
    private val composerState: ComposerState,
    private val panelState: MutableState<AgentPanel>,
    private val menuSlot: AgentMenuSlot?,
    private val inline: Boolean,
    private val topBar: @Composable () -> Unit,
    private val focusManager: FocusManager,
    private val draft: MutableState<String>,
    private val visible: Boolean,
    private val inlineControls: @Composable () -> Unit,
    private val startedState: MutableState<Boolean>,
    private val menuOpenState: MutableState<Boolean>,
) {
    /**
     * Reads maxHeight from the surrounding BoxWithConstraints, so it can only be called inside
     * that scope.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Caps the model and usage sheets at half the page height, so 800dp available gives a
        // 400dp limit.
        val sheetMax = maxHeight * 0.5f
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .onPreviewKeyEvent(remember {
                    // Created once per composition slot, so the handler keeps the composerState it
                    // received first.
                    KeyToggleHandler(composerState)
                }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Full-screen panels come first; each close action sets the panel back to NONE.
            when (panelState.value) {
                AgentPanel.HISTORY -> {
                    AgentPanelBar(stringResource(R.string.agent_history)) { panelState.value = AgentPanel.NONE }
                    // The history view's own callback closes the panel too, just like the bar's
                    // close action.
                    AgentHistory(modifier = Modifier.weight(1f)) { panelState.value = AgentPanel.NONE }
                }
                AgentPanel.PROCESSES -> {
                    AgentPanelBar(stringResource(R.string.agent_processes)) { panelState.value = AgentPanel.NONE }
                    AgentProcessList(modifier = Modifier.weight(1f))
                }
                AgentPanel.TOOLS -> {
                    AgentPanelBar(stringResource(R.string.agent_tools)) { panelState.value = AgentPanel.NONE }
                    AgentToolsPanel(modifier = Modifier.weight(1f))
                }
                else -> {
                    // The top bar is shown only outside the menu slot and the inline layout.
                    if (menuSlot == null && !inline) {
                        Box(modifier = Modifier.padding(bottom = 6.dp), contentAlignment = Alignment.TopStart) {
                            topBar()
                        }
                    }
                    // Model / usage expand between the header and the transcript,
                    // capped at half the available height and scrollable.
                    when (panelState.value) {
                        // Model and usage sheets scroll inside their height cap, so a tall picker
                        // cannot push the transcript off screen.
                        AgentPanel.MODEL -> Box(
                            modifier = Modifier
                                .heightIn(max = sheetMax)
                                .verticalScroll(rememberScrollState())
                                .padding(bottom = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { AgentModelPicker() }
                        AgentPanel.USAGE -> Box(
                            modifier = Modifier
                                .heightIn(max = sheetMax)
                                .verticalScroll(rememberScrollState())
                                .padding(bottom = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { AgentUsage() }
                        else -> Unit
                    }

                    val listState = rememberLazyListState()
                    val scope = rememberCoroutineScope()
                    // True while the user has scrolled away from the latest message.
                    var detached by remember { mutableStateOf(false) }
                    // Switching to another chat re-attaches the view to the latest message.
                    LaunchedEffect(AgentHost.chat) {
                        detached = false
                    }
                    LaunchedEffect(listState) {
                        // Once the list can no longer scroll forward, the user is back at the end,
                        // so detached clears itself.
                        snapshotFlow { listState.canScrollForward }
                            .collect { canScroll -> if (!canScroll) detached = false }
                    }
                    val dragBack = remember {
                        // Watches drags before the list takes them and consumes nothing, because
                        // it returns Offset.Zero.
                        object : NestedScrollConnection {
                            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                                // A positive y drag moves toward earlier items; the
                                // canScrollBackward check stops a drag at the very top from
                                // detaching.
                                if (source == NestedScrollSource.Drag && available.y > 0f && listState.canScrollBackward) {
                                    detached = true
                                }
                                return Offset.Zero
                            }
                        }
                    }
                    // Re-attaches first, then animates to the last item; maxOf keeps the index at
                    // 0 when the list is empty.
                    val toLatest: () -> Unit = {
                        detached = false
                        scope.launch {
                            listState.animateScrollToItem(maxOf(0, listState.layoutInfo.totalItemsCount - 1))
                        }
                    }
                    // The jump button appears only when the composer is idle, the user has
                    // scrolled away, messages exist and no approval is pending.
                    val showJump = !composerState.focused &&
                        !composerState.tray &&
                        !composerState.hasUnconsumedFocusRequest() &&
                        detached &&
                        AgentHost.entries.isNotEmpty() &&
                        AgentHost.approvals.isEmpty()
                    // Holds the last measured height in pixels between layout passes.
                    var lastHeight by remember { mutableIntStateOf(0) }

                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .clipToBounds()
                            .nestedScroll(dragBack)
                            .onGloballyPositioned {
                                // Keep the bottom of the transcript in place when the box shrinks.
                                val height = it.size.height
                                // On the first pass lastHeight is 0, so shrink is negative and
                                // nothing scrolls; growth is also ignored.
                                val shrink = lastHeight - height
                                lastHeight = height
                                if (shrink > 0 && !detached) {
                                    // If the box goes from 600px to 400px, for example when the
                                    // keyboard opens, scrolling 200px forward keeps the same
                                    // bottom content visible, but only while attached.
                                    listState.dispatchRawDelta(shrink.toFloat())
                                }
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Passes the inverse of detached, the composer's open action and the
                        // shared jump action into the transcript.
                        AgentConversation(
                            Modifier
                                .fillMaxSize()
                                .pointerInput(Unit) {
                                    detectTapGestures {
                                        // Tapping the transcript drops keyboard focus from the
                                        // composer.
                                        if (composerState.focused) focusManager.clearFocus()
                                        // Here the panel can only be NONE, MODEL or USAGE, so a
                                        // tap closes an open model or usage sheet.
                                        if (panelState.value != AgentPanel.NONE) panelState.value = AgentPanel.NONE
                                    }
                                },
                            listState,
                            !detached,
                            { composerState.open() },
                            toLatest,
                        )
                        // Uses the fully qualified AnimatedVisibility so the call does not resolve
                        // to the ColumnScope overload inside this column.
                        androidx.compose.animation.AnimatedVisibility(
                            visible = showJump,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 8.dp),
                            enter = fadeIn(),
                            exit = fadeOut(),
                        ) {
                            // Shares toLatest with the composer bar, so both re-attach and scroll
                            // in the same way.
                            SmallFloatingActionButton(onClick = toLatest) {
                                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                            }
                        }
                    }
                    // Shows only the first pending approval, and any pending approval also keeps
                    // the jump button hidden.
                    AgentHost.approvals.firstOrNull()?.let { AgentApprovalCard(it) }
                    // The composer is visible exactly when the jump button is hidden, so the two
                    // swap places with an expand or shrink animation.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = !showJump,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut(),
                    ) {
                        // Gets the same panel state and toLatest as the transcript, so its actions
                        // can open sheets or scroll to the newest message.
                        AgentComposerBar(
                            composerState,
                            draft,
                            visible,
                            inlineControls,
                            panelState,
                            toLatest,
                            inline,
                            startedState,
                            menuOpenState,
                        )
                    }
                }
            }
        }
    }
}
