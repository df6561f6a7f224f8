/*
 * Builds the body of a per-game Windows components dialog: header text and conditional hints, a
 * lists section that fades in once the component map is available, an optional error line, and a
 * bottom row whose Done button calls close. The companion's invokeItem renders one component row.
 * It derives a status subtitle, a busy/progress label and the installed, locked and focus flags
 * from the shared MutableState and State holders, and routes the row's toggle through toggleItem
 * to toggle. Those same holders, such as busyId, progress, installed and error, are read here and
 * passed on to ListsContent and toggle. firstUsable picks the first READY id so that only that row
 * receives the focus requester. Every conditional block is wrapped in its own replaceable group,
 * so the number of emitted groups stays consistent whichever branch runs.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AutoComponents
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponentNames
import com.taldevik.launcher.session.WinComponents
import com.taldevik.launcher.session.WinComponents.Phase
import com.taldevik.launcher.session.WinComponents.Progress
import com.taldevik.launcher.session.WinComponents.Selection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.NoWhenBranchMatchedException
import kotlin.collections.getValue
import kotlin.collections.listOfNotNull

/**
 * Body of the Windows components dialog: header and hints, the component lists
 * and the row with the Done button.
 */
internal class WinComponentsDialogBody(
    private val gameName: String,
    private val byPad: Boolean,
    private val all: Map<String, WinComponents.Component>?,
    private val slowCatalog: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
    private val checking: Boolean,
    private val autoIds: List<String>,
    private val recIds: List<WinCompSources.Finding>,
    private val recFocus: FocusRequester,
    private val recFocusAfterAuto: FocusRequester,
    private val gameDir: File,
    private val suggestions: List<WinCompSources.Finding>,
    private val active: List<String>,
    private val activeFocus: FocusRequester,
    private val list: List<String>,
    private val allFocus: FocusRequester,
    private val waiting: List<String>,
    private val turningOn: Map<String, WinCompSources.Finding>,
    private val installed: MutableState<Set<String>>,
    private val arrived: MutableState<Boolean>,
    private val selection: MutableState<Selection>,
    private val online: Boolean,
    private val here: Set<String>,
    private val picks: List<String>,
    private val coroutine: CoroutineScope,
    private val context: Context,
    private val appKey: String,
    private val game: Library.SteamGame?,
    private val failed: MutableState<String?>,
    private val error: MutableState<String?>,
    private val repairFailures: State<Map<String, String>>,
    private val pendingComponents: State<Set<String>>,
    private val freshInstalled: MutableState<Set<String>>,
    private val autoDownloading: State<Map<String, Progress>>,
    private val busyId: MutableState<String?>,
    private val progress: MutableState<Progress?>,
    private val reverting: MutableState<Boolean>,
    private val switchFocused: MutableState<Boolean>,
    private val catalog: MutableState<Map<String, WinComponents.Component>?>,
    private val waitFocus: FocusRequester,
    private val showWaiting: MutableState<Boolean>,
    private val doneFocus: FocusRequester,
    private val close: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    // Renders the dialog body inside the caller's column scope. Text, lists, error and the button
    // row appear in that fixed order, and every value comes from constructor fields.
    override fun invoke(
        appDialog: ColumnScope,
        composer: Composer,
        i: Int,
    ) {
        // When the change flags in i report nothing new and the composer is skipping, the whole
        // body is skipped and the previous output is reused.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace event is opened only while tracing runs, and the matching traceEventEnd at
            // the end is guarded by the same check.
            if (isTraceInProgress()) {
                traceEventStart(
                    698067191,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.WinComponentsDialog.<anonymous> (WinComponentsEditor.kt:249)",
                )
            }
            // Shows gameName with the localized title. The trailing integers are the composer
            // flags passed through to DialogHeader.
            DialogHeader(
                gameName,
                stringResource(R.string.wincomp_title, composer, 0),
                null,
                composer,
                0,
                4,
            )
            // This hint is unconditional. The pad hint below it appears only when byPad is true.
            Small(stringResource(R.string.wincomp_applies, composer, 0), false, composer, 0, 2)
            // Each optional hint sits in its own start/end group pair, so flipping its condition
            // between compositions does not shift the slots of later content.
            composer.startReplaceableGroup(-674149166)
            if (byPad) {
                Small(
                    stringResource(R.string.wincomp_pad_hint, composer, 0),
                    false,
                    composer,
                    0,
                    2,
                )
            }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-674146970)
            // The loading hint appears only while the component map is still null and slowCatalog
            // is set. A null map with slowCatalog false shows no hint at all.
            if (all == null) {
                if (slowCatalog.value) {
                    Small(stringResource(R.string.wincomp_loading, composer, 0), false, composer, 0, 2)
                }
            }
            composer.endReplaceableGroup()
            composer.startReplaceableGroup(-674144159)
            // The offline notice passes true as the second argument to Small, where the plain
            // hints pass false, and it uses different flag values.
            if (offline.value) {
                Small(stringResource(R.string.wincomp_offline, composer, 0), true, composer, 48, 0)
            }
            composer.endReplaceableGroup()
            // The lists section is visible only when all is non-null. It fades in over 220 and
            // fades out with tw(0). ListsContent receives nearly every state holder, so the rows
            // read and write the same state as this body.
            AnimatedVisibility(
                all != null,
                null,
                fadeIn(Motion.tw(220)),
                fadeOut(Motion.tw(0)),
                "lists",
                composableLambda(composer, -1775858913, true, ListsContent(checking, all, autoIds, recIds, recFocus, recFocusAfterAuto, gameDir, suggestions, active, activeFocus, list, allFocus, waiting, turningOn, installed, arrived, selection, online, here, picks, coroutine, context, appKey, game, failed, error, repairFailures, pendingComponents, freshInstalled, autoDownloading, busyId, progress, reverting, switchFocused, catalog, waitFocus, showWaiting)),
                composer,
                221184,
                2,
            )
            // The error is read once, so the null check and the displayed text use the same value
            // within this composition.
            val s2 = error.value
            composer.startReplaceableGroup(-673847082)
            if (s2 != null) {
                Small(s2, true, composer, 48, 0)
            }
            composer.endReplaceableGroup()
            // The row's alignment, modifier, focus requester, click handler and busy state are
            // captured into locals before the row layout starts.
            val centerVertically: Alignment.Vertical = Alignment.CenterVertically
            val modifier: Modifier = Modifier.padding(top = 4.dp)
            val requester = doneFocus
            val function = close
            val state = busyId
            // Opens the row layout. The row uses start arrangement with vertical centering, and
            // the groups opened here are closed in reverse order at the end.
            composer.startReplaceableGroup(693286680)
            sourceInformation(
                composer,
                "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo",
            )
            val measurePolicyMaterializeModifier: MeasurePolicy = rowMeasurePolicy(
                Arrangement.Start,
                centerVertically,
                composer,
                48,
            )
            composer.startReplaceableGroup(-1323940314)
            sourceInformation(
                composer,
                "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh",
            )
            // The composite key hash is computed before the node is created and is written to the
            // node further down.
            val i2 = currentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val nodeConstructor = ComposeUiNode.Constructor
            val modifierMaterializer = modifierMaterializerOf(modifier)
            // Node creation requires an applier on the composer. invalidApplier is called when
            // that check fails.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new layout node is created only on first insertion. Later recompositions reuse the
            // existing node.
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            val composer1 = Updater.constructor_impl(composer)
            // Measure policy and composition locals are written through the updater on every pass.
            Updater.set_impl_2(
                composer1,
                measurePolicyMaterializeModifier,
                ComposeUiNode.SetMeasurePolicy,
            )
            Updater.set_impl_2(
                composer1,
                currentCompositionLocalMap,
                ComposeUiNode.SetResolvedCompositionLocals,
            )
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only when the node is new or the remembered hash differs,
            // which avoids redundant node updates.
            if (composer1.inserting || composer1.rememberedValue() != i2) {
                composer1.updateRememberedValue(i2)
                composer1.apply(i2, setCompositeKeyHash)
            }
            // Materializes the top padding modifier for the row node.
            modifierMaterializer.invoke(
                SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer)),
                composer,
                0,
            )
            composer.startReplaceableGroup(2058660585)
            sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
            // A RowScope instance is needed to call weight on the spacer modifier.
            val scope: RowScope = RowScopeInstance
            Small(
                stringResource(R.string.wincomp_next_launch, composer, 0),
                false,
                composer,
                0,
                2,
            )
            // The spacer takes all remaining width, pushing the Done button to the trailing edge
            // after the next-launch note.
            Spacer(with(scope) { Modifier.weight(1.0f) }, composer, 0)
            // Done stays disabled while any component id is held in busyId, and clicking it
            // invokes close.
            PrimaryButton(
                text = stringResource(R.string.game_env_done, composer, 0),
                enabled = state.value == null,
                keepFocusOnDisabledClick = false,
                keepPrimaryOnFocus = false,
                modifier = Modifier.focusRequester(requester),
                showPendingArrow = false,
                countdown = null,
                showRemoteActionLabels = false,
                pendingSeconds = null,
                onClick = function,
                composer,
                0,
                492,
            )
            // The closing order mirrors the opening order: marker, inner group, node, layout
            // group, row group. Reordering these calls would unbalance the composition.
            sourceInformationMarkerEnd(composer)
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    companion object {
        /**
         * Renders one component row for id. The caller supplies name and an optional focus
         * requester (see firstUsable), and i carries change flags used to decide whether the
         * remembered lambdas must be rebuilt.
         */
        fun invokeItem(
            components: Map<String, WinComponents.Component>?,
            online: Boolean,
            here: Set<String>,
            picks: List<String>,
            coroutine: CoroutineScope,
            context: Context,
            appKey: String,
            game: Library.SteamGame?,
            installed: MutableState<Set<String>>,
            failed: MutableState<String?>,
            error: MutableState<String?>,
            repairFailures: State<Map<String, String>>,
            pendingComponents: State<Set<String>>,
            freshInstalled: MutableState<Set<String>>,
            autoDownloading: State<Map<String, Progress>>,
            busyId: MutableState<String?>,
            progressState: MutableState<Progress?>,
            reverting: MutableState<Boolean>,
            switchFocused: MutableState<Boolean>,
            selection: MutableState<Selection>,
            catalog: MutableState<Map<String, WinComponents.Component>?>,
            id: String,
            name: String,
            focus: FocusRequester?,
            composer: Composer,
            i: Int,
        ) {
            composer.startReplaceableGroup(616368580)
            if (isTraceInProgress()) {
                traceEventStart(
                    616368580,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.WinComponentsDialog.<anonymous>.Item (WinComponentsEditor.kt:255)",
                )
            }
            // component is null when the map is null or lacks id. In that case the description is
            // omitted and no retry button is shown.
            val component: WinComponents.Component? = components?.get(id)
            val support = supportOf(components, installed, id)

            // Status precedence: offline with a READY, not-installed component gives "when
            // online". Otherwise the order is: an error for the failed id, a stored repair
            // failure, a queued repair, a required repair, then, for ids not already present or
            // that are picked, downloaded/needs-installer/unsupported/none. Everything else is
            // "already here".
            val s3: String?
            if (online || installed.value.contains(id) || support != WinComponents.Support.READY) {
                // The generic error is shown only for the id recorded in failed and only while
                // error is non-null.
                if (id == failed.value &&
                    error.value != null
                ) {
                    composer.startReplaceableGroup(86133954)
                    val wincomp_failed = R.string.wincomp_failed
                    val strArr = arrayOf(error.value ?: "")
                    s3 = stringResource(wincomp_failed, strArr, composer, 0)
                    composer.endReplaceableGroup()
                } else {
                    // A stored repair failure message for this id is shown through the same
                    // failed-format string.
                    if (repairFailures.value.containsKey(id)) {
                        composer.startReplaceableGroup(86137070)
                        s3 = stringResource(
                            R.string.wincomp_failed,
                            arrayOf(repairFailures.value.getValue(id)),
                            composer,
                            0,
                        )
                        composer.endReplaceableGroup()
                    } else {
                        // A repair counts as queued only for an installed component that was not
                        // freshly installed in this session and is listed in pendingComponents.
                        if (pendingComponents.value.contains(id) && installed.value.contains(id) &&
                            !freshInstalled.value.contains(id)
                        ) {
                            composer.startReplaceableGroup(86142040)
                            s3 = stringResource(R.string.wincomp_repair_queued, composer, 0)
                            composer.endReplaceableGroup()
                        } else {
                            // An installed component that was not freshly installed, with no
                            // pending repair, is reported as needing repair.
                            if (installed.value.contains(id) && !freshInstalled.value.contains(id)) {
                                composer.startReplaceableGroup(86145466)
                                s3 = stringResource(R.string.wincomp_repair_required, composer, 0)
                                composer.endReplaceableGroup()
                            } else if (!here.contains(id) || picks.contains(id)) {
                                // This branch covers ids missing from here, or picked ids. An
                                // installed one reads "downloaded" before support is consulted.
                                if (installed.value.contains(id)) {
                                    composer.startReplaceableGroup(86151093)
                                    s3 = stringResource(R.string.wincomp_downloaded, composer, 0)
                                    composer.endReplaceableGroup()
                                } else if (support == WinComponents.Support.NEEDS_INSTALLER) {
                                    composer.startReplaceableGroup(86154234)
                                    s3 = stringResource(
                                        R.string.wincomp_needs_installer,
                                        composer,
                                        0,
                                    )
                                    composer.endReplaceableGroup()
                                } else if (support == WinComponents.Support.UNSUPPORTED) {
                                    composer.startReplaceableGroup(86157398)
                                    s3 = stringResource(R.string.wincomp_unsupported, composer, 0)
                                    composer.endReplaceableGroup()
                                } else {
                                    // The empty group keeps group structure parallel with the
                                    // string-producing branches when the status is null.
                                    composer.startReplaceableGroup(-1624020749)
                                    composer.endReplaceableGroup()
                                    s3 = null
                                }
                            } else {
                                composer.startReplaceableGroup(86148503)
                                s3 = stringResource(R.string.wincomp_already_here, composer, 0)
                                composer.endReplaceableGroup()
                            }
                        }
                    }
                }
            } else {
                // Reached only when offline, not installed, and support is READY.
                composer.startReplaceableGroup(86130934)
                s3 = stringResource(R.string.wincomp_when_online, composer, 0)
                composer.endReplaceableGroup()
            }
            val description = component?.description
            // Null entries are dropped before joining. For example, name "Foo", an empty
            // description, status "Downloaded" and id "foo" give "Foo · Downloaded · foo".
            val objArr = arrayOf(name, if (description.isNullOrEmpty()) null else description, s3, id)
            val subtitle = listOfNotNull(*objArr).joinToString(" · ")
            // z2 marks a row blocked by being offline with nothing installed.
            val z2 = !online && !installed.value.contains(id)
            // z3 means the toggle is usable: support is READY and the row is not blocked offline.
            val z3 = support == WinComponents.Support.READY && !z2
            // Auto-download progress is ignored entirely for offline-blocked rows.
            var item: Progress? = autoDownloading.value[id]
            if (z2) {
                item = null
            }
            // The row is busy when it is the manually busy id or has auto-download progress. The
            // manual progress then replaces the auto one for the busy id.
            val z4 = id == busyId.value || item != null
            if (id == busyId.value) {
                item = progressState.value
            }
            // s4 is the stage line. It is null when the row is not busy, and also when the busy id
            // has no progress yet.
            var s4: String?
            if (!z4) {
                composer.startReplaceableGroup(-1623488045)
                composer.endReplaceableGroup()
                s4 = null
            } else if (id == busyId.value &&
                reverting.value
            ) {
                // Reverting the busy id shows a fixed reverting label instead of any progress.
                composer.startReplaceableGroup(86178388)
                s4 = stringResource(R.string.wincomp_reverting, composer, 0)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(-1623340825)
                if (item == null) {
                    s4 = null
                } else {
                    // Progress that belongs to a different component is prefixed with that
                    // component's display name, for example "OtherName: extracting". An empty
                    // stage is left unprefixed.
                    val str = if (item.component != id && item.stage.length > 0) WinComponentNames.of(
                        item.component,
                    ) + ": " + item.stage else item.stage
                    // Only DOWNLOAD and INSTALL produce a label. Any other phase throws
                    // NoWhenBranchMatchedException.
                    when (item.phase) {
                        Phase.DOWNLOAD -> {
                            composer.startReplaceableGroup(-1806837796)
                            s4 = stringResource(R.string.wincomp_downloading, arrayOf(str), composer, 0)
                            composer.endReplaceableGroup()
                        }
                        Phase.INSTALL -> {
                            composer.startReplaceableGroup(-1806834373)
                            s4 = stringResource(R.string.wincomp_installing, arrayOf(str), composer, 0)
                            composer.endReplaceableGroup()
                        }
                        else -> {
                            composer.startReplaceableGroup(-1806839931)
                            composer.endReplaceableGroup()
                            throw NoWhenBranchMatchedException()
                        }
                    }
                    // A negative percent means no percentage. For example, 42 turns "Downloading
                    // x" into "Downloading x · 42%".
                    if (item.percent >= 0) {
                        s4 = s4 + " · " + item.percent + "%"
                    }
                }
                composer.endReplaceableGroup()
            }
            val label = WinComponentNames.of(id)
            val contains = picks.contains(id)
            // The row shows as installed when it is installed and can be toggled, or when it is
            // picked and already installed. It is locked when it cannot be toggled or while it is busy.
            val contains2 = (z3 && installed.value.contains(id)) || (picks.contains(id) && installed.value.contains(id))
            val contains3 = !z3 || z4
            // The bar percent is -1 unless the row is busy, not reverting and has progress, in
            // which case that progress's percent is used.
            val item5: Int = if (z4 && !reverting.value && item != null) item.percent else -1
            // The focus requester is attached only to toggleable rows, so focus never lands on a
            // locked row through it.
            val modifier2: Modifier = if (z3 && focus != null) {
                Modifier.focusRequester(focus)
            } else {
                Modifier
            }
            // The focus listener is remembered once per call site. It only ever sets switchFocused
            // to true and never resets it here.
            composer.startReplaceableGroup(86212852)
            var o = composer.rememberedValue()
            if (o == Composer.Empty) {
                val f: (FocusState) -> Unit = { state ->
                    if (state.isFocused) {
                        switchFocused.value = true
                    }
                }
                composer.updateRememberedValue(f)
                o = f
            }
            @Suppress("UNCHECKED_CAST")
            val function = o as Function1<FocusState, Unit>
            composer.endReplaceableGroup()
            val modifierOnFocusChanged = modifier2.onFocusChanged(function)
            composer.startReplaceableGroup(86214690)
            // The last operand is true when the id argument may have changed since the previous composition.
            val z5 = composer.changedInstance(coroutine) or composer.changedInstance(context) or composer.changed(appKey) or
                composer.changedInstance(game) or ((((i and 14) xor 6) > 4 && composer.changed(id)) || (i and 6) == 4)
            var o1 = composer.rememberedValue()
            // The toggle lambda is rebuilt when coroutine, context, appKey, game or id change.
            // Otherwise the remembered one is reused.
            if (z5 || o1 == Composer.Empty) {
                val aVar: (Boolean) -> Unit = { checked ->
                    toggleItem(
                        id,
                        coroutine,
                        context,
                        game,
                        busyId,
                        error,
                        failed,
                        reverting,
                        progressState,
                        selection,
                        appKey,
                        catalog,
                        installed,
                        freshInstalled,
                        checked,
                    )
                }
                composer.updateRememberedValue(aVar)
                o1 = aVar
            }
            @Suppress("UNCHECKED_CAST")
            val function1 = o1 as Function1<Boolean, Unit>
            composer.endReplaceableGroup()
            // title is the display name of id. required reflects whether id is in picks.
            ComponentRow(
                title = label,
                subtitle = subtitle,
                required = contains,
                installed = contains2,
                locked = contains3,
                busy = z4,
                stage = s4,
                percent = item5,
                modifier = modifierOnFocusChanged,
                onToggle = function1,
                composer,
                0,
                0,
            )
            // The retry button appears only for ids with a stored repair failure whose catalog
            // entry exists, since the retry needs the component's revision.
            if (repairFailures.value.containsKey(id) && component != null) {
                val s5 = stringResource(R.string.wincomp_retry, composer, 0)
                composer.startReplaceableGroup(86220198)
                // The retry lambda is rebuilt when context, id, game or component change.
                val z6 = composer.changedInstance(context) or ((((i and 14) xor 6) > 4 && composer.changed(id)) || (i and 6) == 4) or
                    composer.changedInstance(game) or composer.changedInstance(component)
                var o2 = composer.rememberedValue()
                if (z6 || o2 == Composer.Empty) {
                    val bVar: () -> Unit = { queueRepairRetry(context, id, game, component) }
                    composer.updateRememberedValue(bVar)
                    o2 = bVar
                }
                @Suppress("UNCHECKED_CAST")
                val function0 = o2 as Function0<Unit>
                composer.endReplaceableGroup()
                SecondaryButton(
                    text = s5,
                    enabled = false,
                    fillWidth = true,
                    horizontalAlignment = null,
                    modifier = null,
                    onClick = function0,
                    composer,
                    384,
                    26,
                )
            }
            // Closes the trace event and the group opened at the top of invokeItem, in reverse
            // order.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            composer.endReplaceableGroup()
        }

        /**
         * Queues a repair of id at component.revision. The app key is derived from game, or passed
         * as null when there is no game.
         */
        private fun queueRepairRetry(
            context: Context,
            id: String,
            game: Library.SteamGame?,
            component: WinComponents.Component,
        ) {
            AutoComponents.queueRepair(
                context,
                id,
                game?.let { AutoComponents.appKey(it) },
                component.revision,
            )
        }

        /**
         * Forwards to toggle unchanged except for argument order: id and the new checked value
         * move to the end.
         */
        private fun toggleItem(
            id: String,
            coroutine: CoroutineScope,
            context: Context,
            game: Library.SteamGame?,
            busyId: MutableState<String?>,
            error: MutableState<String?>,
            failed: MutableState<String?>,
            reverting: MutableState<Boolean>,
            progressState: MutableState<Progress?>,
            selection: MutableState<Selection>,
            appKey: String,
            catalog: MutableState<Map<String, WinComponents.Component>?>,
            installed: MutableState<Set<String>>,
            freshInstalled: MutableState<Set<String>>,
            checked: Boolean,
        ) {
            toggle(
                coroutine,
                context,
                game,
                busyId,
                error,
                failed,
                reverting,
                progressState,
                selection,
                appKey,
                catalog,
                installed,
                freshInstalled,
                id,
                checked,
            )
        }

        /**
         * The first READY id is found once, here, rather than per row. The returned function hands
         * focus only to that id. For ids ["a","b"] where only "b" is READY, "b" gets focus and "a"
         * gets null. With no READY id, every row gets null.
         */
        fun firstUsable(
            components: Map<String, WinComponents.Component>?,
            installed: MutableState<Set<String>>,
            ids: List<String>,
            focus: FocusRequester?,
        ): (String) -> FocusRequester? {
            val id = ids.firstOrNull { supportOf(components, installed, it) == WinComponents.Support.READY }
            return { id2 ->
                firstUsableMatch(focus, id, id2)
            }
        }

        /**
         * Because id2 is non-null, a null id never matches and the result is null.
         */
        private fun firstUsableMatch(
            focus: FocusRequester?,
            id: String?,
            id2: String,
        ): FocusRequester? {
            return if (id2 == id) {
                focus
            } else {
                null
            }
        }
    }
}
