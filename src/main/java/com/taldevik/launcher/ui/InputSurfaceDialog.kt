/*
 * Builds the editor for on-screen input surfaces. InputSurfaceDialog reads the input library once
 * and builds a SurfaceDraft from the chosen layout and bindings. It then picks the display the
 * editor belongs on and, when that display is not the activity's own, mirrors the editor there in
 * a presentation. SurfaceCanvas, the toolbar, the floating tools and the selection panel all read
 * and mutate that one draft. saveInputSurface merges the draft into a freshly read library. The
 * dialog, its confirmation alerts and the presentation share the draft, the confirmDiscard flag
 * and the editorError message.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputElementKind
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SecondScreenDisplays
import com.taldevik.launcher.input.newInputId
import com.taldevik.launcher.session.SessionState
import kotlin.math.roundToInt
import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// The input-surface editor. When the display the editor belongs on differs from the activity's own
// display, the editor is additionally shown there as a presentation.
@Composable
fun InputSurfaceDialog(
    profile: String,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    role: InputRole = InputRole.SECONDARY,
    layoutId: String? = null,
    bindingsId: String? = null,
) {
    val ctx = LocalContext.current
    // Prefers the activity from LocalInputActivity and otherwise walks the context to a
    // ComponentActivity. When neither yields one, activity is null: no presentation is shown, and
    // the display falls back to the role-based lookup.
    val activity = LocalInputActivity.current ?: ctx.findActivity() as? ComponentActivity
    val library = remember { InputLibraries.read(ctx) }
    // An explicit layoutId wins over the profile's layout for this role. first throws if no layout
    // has that id, and getValue throws if the profile has no part for the role. Because remember
    // has no keys, later changes to these arguments do not reload it.
    val layout = remember { library.layouts.first { it.id == (layoutId ?: library.profile(profile).parts.getValue(role).layout) } }
    val bindings = remember { library.preset(bindingsId ?: library.profile(profile).binding(role)) }
    // Both counts are recomputed on every recomposition, but always against the library snapshot
    // read once above.
    val affected = library.usersOfLayout(layout.id).size
    val affectedBindings = library.usersOfBindings(bindings.id).size
    // The draft is created once and survives recompositions, so every editing step mutates this
    // same instance.
    val draft = remember {
        val (displayContext, metrics) = InputLibraries.primaryDisplay(ctx)
        // A gamepad scaler is built only when at least one element id starts with "legacy:". It is
        // sized to the layout's generated size, or to the full primary-display pixels when no
        // generated size exists.
        val legacy = layout.elements.takeIf { elements -> elements.any { it.id.startsWith("legacy:") } }
        val scaler = legacy?.let {
            val size = OnScreenLayout.generatedSize(ctx, layout, metrics.widthPixels, metrics.heightPixels) ?: (metrics.widthPixels to metrics.heightPixels)
            GamepadScaler(displayContext, size.first, size.second, layout)
        }
        // Default positions are optional; without them the draft gets a null first value and 0f as
        // its second.
        val defaults = InputLibraries.defaultPositions(ctx, library, layout)
        SurfaceDraft(
            layout,
            bindings,
            defaults?.first,
            defaults?.second ?: 0f,
            scaler,
            ControllerPrefs.snap(ctx),
        )
    }
    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    // Display the editor renders on; re-resolved when a display is added or removed.
    val displayVersion = remember { mutableIntStateOf(0) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val editorError = remember { mutableStateOf<String?>(null) }
    // Keyed on displayVersion, so every display add or remove bumps the counter and re-runs this
    // lookup. A SessionActivity decides itself. Otherwise, non-primary roles prefer
    // SessionState.secondScreenDisplay among the available displays, then the first available one.
    // When none is available, getDisplay(INVALID_DISPLAY) gives null.
    val editorDisplay = remember(displayVersion.intValue, role) {
        if (activity is SessionActivity) {
            activity.inputEditorDisplay(role)
        } else if (role != InputRole.PRIMARY) {
            val selfId = activity?.window?.decorView?.display?.displayId ?: Display.DEFAULT_DISPLAY
            val available = SecondScreenDisplays.available(dm, selfId)
            val selected = available.firstOrNull { it.id == SessionState.secondScreenDisplay } ?: available.firstOrNull()
            dm.getDisplay(selected?.id ?: Display.INVALID_DISPLAY)
        } else {
            activity?.window?.decorView?.display
        }
    }
    // This is true when the chosen display differs from the activity's. If the activity's display
    // is unknown (no activity or a detached decor view), any non-null editor display counts as
    // different.
    val usePresentation = editorDisplay != null &&
        (activity?.window?.decorView?.display?.let { editorDisplay.displayId != it.displayId } ?: true)

    // The listener runs on the main looper. onDisplayChanged is a no-op, so only additions and
    // removals force re-resolution.
    DisposableEffect(dm) {
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                displayVersion.intValue++
            }

            override fun onDisplayRemoved(displayId: Int) {
                displayVersion.intValue++
            }

            override fun onDisplayChanged(displayId: Int) = Unit
        }
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        onDispose { dm.unregisterDisplayListener(listener) }
    }

    // Shows the presentation only when all three conditions hold.
    if (usePresentation && activity != null && editorDisplay != null) {
        // Keyed on display id and activity. A change to either disposes the old presentation
        // (hiding it) before a new one is built and shown.
        DisposableEffect(editorDisplay.displayId, activity) {
            val session = activity as? SessionActivity
            // The third argument is true only when a SessionActivity edits the PRIMARY role.
            val presentation = SurfaceEditorPresentation(
                activity,
                editorDisplay,
                session != null && role == InputRole.PRIMARY,
                presentationContent(draft, activity, role),
            )
            // The session is told about the window before show is attempted, so it is told even
            // when showing fails.
            session?.inputWindowShown(editorDisplay.displayId)
            // Showing can fail (e.g. the display just went away); report it as an alert instead of crashing.
            try {
                presentation.show()
            } catch (error: Throwable) {
                editorError.value = error.message
            }
            // Hide the editor while the activity is stopped (unless the screen is merely off) and show it again on start.
            val lifecycleWatcher = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP && !activity.screenIsOff()) presentation.hide()
                if (event == Lifecycle.Event.ON_START) {
                    try {
                        presentation.show()
                    } catch (_: Throwable) {
                        // Failures are ignored here.
                    }
                }
            }
            activity.lifecycle.addObserver(lifecycleWatcher)
            // Removing the observer before hiding keeps a later ON_START from showing a
            // presentation that has already been disposed.
            onDispose {
                activity.lifecycle.removeObserver(lifecycleWatcher)
                presentation.hide()
            }
        }
    }

    // A dirty draft raises the discard confirmation instead of closing. Keying remember on
    // onDismiss keeps the lambda from calling a stale callback.
    val dismiss = remember(draft, onDismiss) { { if (draft.dirty) confirmDiscard.value = true else onDismiss() } }
    // The in-window dialog is always composed, even while a presentation mirrors the editor
    // elsewhere.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = true, decorFitsSystemWindows = false)) {
        InputSurfaceDialogContent(
            draft, onDismiss, affectedBindings, bindings, library, profile, role, editorDisplay, layout, usePresentation,
            affected, confirmDiscard, ctx, onChanged, editorError, activity,
        )()
    }
    // The add picker lists one entry per element kind, then any elements the draft reports as
    // missing, which can be restored.
    if (draft.adding) AlertDialog(
        onDismissRequest = remember(draft) { { draft.adding = false } },
        confirmButton = {},
        title = { Text(stringResource(R.string.input_editor_add)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            // checkpoint runs before the element list changes, so a single undo removes the newly
            // added element.
            for (kind in InputElementKind.entries) PadTextButton({ draft.checkpoint()
                // Two-dimensional controls start at 0.4 of the surface width, others at 0.2. x =
                // (1 - scale) / 2 centres them: 0.3 for 0.4, 0.4 for 0.2. y is fixed at 0.35 and
                // height at 0.3.
                val scale = if (kind.control.dimensions == 2) 0.4f else 0.2f
                // The number suffix is the current count of that kind plus one; with two buttons
                // present the new one is numbered 3.
                val name = "${ctx.getString(kind.label())} ${draft.elements.count { it.kind == kind } + 1}"
                val element = InputSurfaceElement(kind.control, (1f - scale) / 2f, 0.7f / 2f, scale, 0.3f, newInputId(), kind = kind, name = name)
                draft.elements = draft.elements + element
                draft.selected = element.id
                draft.adding = false
                draft.toolsExpanded = false
            }) { ElementKindLabel(kind) }
            // The missing list is recomputed only when the element list or the canvas size
            // changes.
            val missing = remember(draft.elements, draft.canvas) { draft.missing(ctx) }
            if (missing.isNotEmpty()) HorizontalDivider()
            missing.forEach { element -> PadTextButton({ draft.restore(ctx, element); draft.adding = false; draft.toolsExpanded = false }) { ElementRestoreLabel(ctx, layout, element) } }
        } },
    )
    // Confirming calls onDismiss directly, bypassing the dirty check in dismiss.
    if (confirmDiscard.value) AlertDialog(
        onDismissRequest = remember { { confirmDiscard.value = false } },
        confirmButton = { PadTextButton(onDismiss) { Text(stringResource(R.string.input_editor_discard)) } },
        dismissButton = { PadTextButton({ confirmDiscard.value = false }) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(stringResource(R.string.input_editor_discard_changes)) },
    )
    // Any non-null message, whether from a failed presentation show or a failed save, is shown
    // until acknowledged.
    editorError.value?.let { message ->
        AlertDialog(
            onDismissRequest = remember { { editorError.value = null } },
            confirmButton = { PadTextButton({ editorError.value = null }) { Text(stringResource(android.R.string.ok)) } },
            title = { Text(stringResource(R.string.input_save_failed)) },
            text = { Text(message) },
        )
    }
}

/**
 * On success the editor closes first and onSaved runs second. Any exception thrown inside update
 * becomes the error alert, using the exception message or a generic save-failed string.
 */
internal fun saveInputSurface(context: Context, bindings: SavedInputBindings, draft: SurfaceDraft, layout: SavedInputLayout, onDismiss: () -> Unit, onSaved: () -> Unit, editorError: MutableState<String?>) {
    runCatching {
        InputLibraries.update(context) { latest -> updateLibrary(bindings, context, draft, layout, latest) }
    }.onSuccess {
        onDismiss()
        onSaved()
    }.onFailure { error -> editorError.value = error.message ?: context.getString(R.string.input_save_failed) }
}

/** The editor's save path with its own arguments' order; see [saveInputSurface]. */
internal fun saveSurface(context: Context, bindings: SavedInputBindings, draft: SurfaceDraft, layout: SavedInputLayout, onChanged: () -> Unit, onDismiss: () -> Unit, failure: MutableState<String?>) =
    saveInputSurface(context, bindings, draft, layout, onDismiss, onChanged, failure)

/** Leaves the editor: a dirty draft raises the discard confirmation instead of closing. */
internal fun leaveSurface(draft: SurfaceDraft, onDismiss: () -> Unit, discard: MutableState<Boolean>) {
    if (draft.dirty) discard.value = true else onDismiss()
}

// Merges the draft into a freshly read copy of the library, keeping only the actions and clicks whose
// element is still part of the draft.
private fun updateLibrary(bindings: SavedInputBindings, context: Context, draft: SurfaceDraft, layout: SavedInputLayout, latest: InputLibrary): InputLibrary {
    // The layout and preset are looked up again in the latest library, so the merge starts from
    // current data rather than the snapshot the editor opened with. If the layout has since
    // vanished, first throws and the save reports an error.
    val currentLayout = latest.layouts.first { candidate -> candidate.id == layout.id }
    val currentPreset = latest.preset(bindings.id)
    // An action survives only if its element id is still in the draft. A click also needs that
    // element to have hasClick, so a click-less element keeps its action but loses its click
    // entry.
    return latest.withLayout(OnScreenLayout.withFrame(context, currentLayout, draft.elements, draft.aspect, draft.layoutScale))
        .withPreset(
            currentPreset.copy(
                elements = draft.actions.filterKeys { key -> draft.elements.any { it.id == key } },
                clicks = draft.clicks.filterKeys { key -> draft.elements.any { it.id == key && it.hasClick } },
            ),
        )
}

@Composable
internal fun SurfaceCanvas(draft: SurfaceDraft, transparent: Boolean = false) {
    // The view is created once. update re-runs whenever draft state it reads changes, and it
    // pushes the whole draft into the view each time.
    AndroidView(
        factory = { InputSurfaceEditorView(it) },
        modifier = Modifier.fillMaxSize().testTag("input-layout-canvas"),
        update = { view ->
            view.setBackgroundColor(if (transparent) Color.TRANSPARENT else Color.rgb(10, 11, 13))
            view.style = draft.layout.style.copy(hidden = emptySet())
            view.sourceLayout = draft.layout.copy(scale = draft.layoutScale)
            view.aspect = draft.aspect
            view.elements = draft.elements
            view.selected = draft.selected
            view.snap = draft.snap
            view.isEnabled = !draft.properties && !draft.adding
            view.onSelect = { id ->
                if (!draft.properties) draft.selected = id
            }
            view.onBeginEdit = { edit, width, height ->
                val aspect = width.toFloat() / height
                val scaler = if (draft.hasGamepad) GamepadScaler(view.context, width, height, draft.layout) else null
                draft.beginEdit(edit, aspect, scaler)
            }
            view.onResize = { width, height -> draft.canvas = IntSize(width, height) }
            view.onDisplayed = { draft.shown = it }
            view.onChange = { changed ->
                // Ignored while the properties sheet is open.
                if (!draft.properties) {
                    // Changed elements replace their namesakes by id, keeping list order. Ids the
                    // draft does not hold are dropped.
                    val byId = changed.associateBy { it.id }
                    draft.elements = draft.elements.map { byId[it.id] ?: it }
                }
            }
        },
    )
}

/**
 * Places the tool panel at a fractional position of the available space and clamps it to stay on
 * screen.
 */
@Composable
internal fun FloatingSurfaceTools(draft: SurfaceDraft, onSave: () -> Unit, onLeave: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        val marginPx = with(density) { 8.dp.toPx() }
        val toolsSize = remember { mutableStateOf(IntSize.Zero) }
        // Keep the tools on screen with a margin; a negative x centres them horizontally.
        val x = (if (draft.toolsX < 0f) (widthPx - toolsSize.value.width) / 2f else draft.toolsX * widthPx)
            .coerceIn(marginPx, (widthPx - toolsSize.value.width - marginPx).coerceAtLeast(marginPx))
        // The same clamp applies vertically, with toolsY as a fraction of the height.
        val y = (draft.toolsY * heightPx)
            .coerceIn(marginPx, (heightPx - toolsSize.value.height - marginPx).coerceAtLeast(marginPx))
        // Gives FloatingToolsContent a State that always holds the latest clamped position.
        val position = rememberUpdatedState(Offset(x, y))
        // Expanded width is 420 dp, capped at the screen width minus 16 dp. Collapsed width is 152
        // dp, and changes between the two animate.
        val expandedWidth = minOf(420.dp, maxWidth - 16.dp)
        val width = animateDpAsState(if (draft.toolsExpanded) expandedWidth else 152.dp, label = "input-tools-width")
        // The measured size feeds back into the clamp above. Until the first measurement it is
        // zero, so the first frame clamps as if the tools had no size.
        Surface(
            modifier = Modifier
                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .width(width.value)
                .clipToBounds()
                .heightIn(max = maxHeight - 16.dp)
                .onSizeChanged { toolsSize.value = it },
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 10.dp,
        ) {
            FloatingToolsContent(widthPx, heightPx, position, marginPx, draft, toolsSize, expandedWidth, onSave, onLeave)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SurfaceToolbar(draft: SurfaceDraft, onDone: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    FlowRow(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        SecondaryButton(stringResource(R.string.common_cancel), compact = true, onClick = onCancel)
        // Adding is disabled once the draft holds 64 elements, and undo only while there is
        // history.
        SecondaryButton(stringResource(R.string.input_editor_add), draft.elements.size < 64, true, onClick = { draft.adding = true })
        SecondaryButton(stringResource(R.string.input_editor_undo), draft.history.isNotEmpty(), true, onClick = { draft.undo() })
        // Reset appears only when default positions exist, and is enabled only once the draft has
        // a non-null positioned value.
        if (draft.defaults != null) {
            SecondaryButton(stringResource(R.string.input_reset_positions), draft.positioned != null, true, onClick = { draft.resetPositions(context) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Snap is written to both the draft and the stored preference, so the choice carries
            // over to later editor sessions.
            Checkbox(draft.snap, onCheckedChange = { checked ->
                draft.snap = checked
                ControllerPrefs.setSnap(context, checked)
            })
            Text(stringResource(R.string.ctrl_editor_snap))
        }
        PrimaryButton(stringResource(R.string.input_editor_done), compact = true, onClick = onDone)
    }
    // The size slider moves in steps of 5 and shows percent. It is hidden when the draft has no
    // elements.
    if (draft.elements.isNotEmpty()) {
        SliderRow(
            stringResource(R.string.ctrl_size),
            null,
            draft.scale,
            draft.scaleRange,
            5,
            format = { "$it%" },
            modifier = Modifier.testTag("input-editor-scale"),
        ) { value ->
            // Scales the selected element, or every element when nothing is selected.
            if (draft.element != null) draft.scaleSelected(context, value) else draft.scaleAll(context, value)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SurfaceSelection(draft: SurfaceDraft) {
    // Without a selected element, only the editor hint is shown.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        draft.element?.let { element ->
            Text(element.name, style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // clickProperties is set before opening the sheet, choosing between the element's
                // own properties and its click properties.
                PrimaryButton(stringResource(R.string.input_properties), compact = true, onClick = {
                    draft.clickProperties = false
                    draft.properties = true
                })
                if (element.hasClick) {
                    SecondaryButton(stringResource(R.string.input_click_properties), compact = true, onClick = {
                        draft.clickProperties = true
                        draft.properties = true
                    })
                }
                SecondaryButton(stringResource(R.string.input_remove_element), compact = true, onClick = { draft.remove(element.id) })
            }
        } ?: Text(stringResource(R.string.input_editor_hint))
    }
}

/**
 * The when is exhaustive, so adding a kind without a label fails to compile.
 */
internal fun InputElementKind.label(): Int = when (this) {
    InputElementKind.BUTTON -> R.string.input_element_button
    InputElementKind.STICK -> R.string.input_element_stick
    InputElementKind.TRACKPAD -> R.string.input_element_trackpad
    InputElementKind.DPAD -> R.string.input_element_dpad
    InputElementKind.TRIGGER -> R.string.input_element_trigger
}


/** The activity [this] context belongs to, walking wrapped contexts; null when there is none. */
private fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

/** What the editor's presentation on another display shows: the canvas of [draft]. */
private fun presentationContent(draft: SurfaceDraft, host: ComponentActivity, role: InputRole): @Composable () -> Unit =
    { PresentationContent(draft, host, role).Content() }

/** The add-picker entry of one element kind. */
@Composable
private fun ElementKindLabel(kind: InputElementKind) {
    Text(stringResource(kind.label()))
}

/** The add-picker entry that brings back a missing [element] of [layout]. */
@Composable
private fun ElementRestoreLabel(context: Context, layout: SavedInputLayout, element: InputSurfaceElement) {
    Text(element.name.ifEmpty { context.getString(element.kind.label()) })
}

/**
 * The floating tools: a handle that drags the panel (kept [marginPx] inside the [widthPx] x
 * [heightPx] area, stored in the draft as fractions) and expands or collapses it, over the
 * toolbar and selection while expanded ([FloatingSurfaceToolsContent]).
 */
@Composable
private fun FloatingToolsContent(
    widthPx: Float,
    heightPx: Float,
    position: State<Offset>,
    marginPx: Float,
    draft: SurfaceDraft,
    toolsSize: MutableState<IntSize>,
    expandedWidth: Dp,
    onSave: () -> Unit,
    onLeave: () -> Unit,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .pointerInput(draft, widthPx, heightPx, marginPx) {
                    detectDragGestures { change, drag ->
                        change.consume()
                        val size = toolsSize.value
                        val x = (position.value.x + drag.x).coerceIn(marginPx, (widthPx - size.width - marginPx).coerceAtLeast(marginPx))
                        val y = (position.value.y + drag.y).coerceIn(marginPx, (heightPx - size.height - marginPx).coerceAtLeast(marginPx))
                        draft.toolsX = x / widthPx.coerceAtLeast(1f)
                        draft.toolsY = y / heightPx.coerceAtLeast(1f)
                    }
                }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.input_editor_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { draft.toolsExpanded = !draft.toolsExpanded }) {
                Text(if (draft.toolsExpanded) "▴" else "▾")
            }
        }
        AnimatedVisibility(draft.toolsExpanded) {
            FloatingSurfaceToolsContent(expandedWidth.value, draft, onSave, onLeave)(this)
        }
        if (!draft.toolsExpanded) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PrimaryButton(stringResource(R.string.input_editor_done), compact = true, onClick = onSave)
            }
        }
    }
}
