/*
 * Holds an editable copy of a saved on-screen input layout and its bindings as Compose state, plus
 * undo history and editor UI flags. Most edits first call adoptDisplayedFrame or checkpoint, so
 * undo can return to the state before the edit. Slider scaling keeps a base so that repeated moves
 * scale from one fixed source instead of compounding. Controls known to the GamepadScaler are
 * rescaled through it, and all other controls use plain scaling. dirty compares the draft with the
 * saved layout and preset.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.groupOf
import com.taldevik.launcher.input.resizedAroundCentre
import com.taldevik.launcher.input.scaled
import com.taldevik.launcher.input.withPositionsOf
import kotlin.math.abs
import kotlin.math.roundToInt

/** The editor's draft of a layout and its bindings, plus the editor's session state. */
internal class SurfaceDraft(
    val layout: SavedInputLayout,
    val preset: SavedInputBindings,
    val defaults: List<InputSurfaceElement>? = null,
    private val defaultsFrame: Float = 0f,
    private var gamepad: GamepadScaler? = null,
    snap: Boolean = true,
) {
    /**
     * The elements list as it stood right after the last scaleSelected. scale and scaleSelected
     * trust pieceBase only while elements still equals this list, so any other edit resets the
     * group slider to 100.
     */
    private var pieceLayout: List<InputSurfaceElement>? = null
    val hasGamepad: Boolean get() = gamepad != null
    /**
     * Each value lives in a Compose state holder with a delegated property, so reads recompose the
     * UI and writes replace whole lists.
     */
    private val elementsState = mutableStateOf(layout.elements)
    var elements by elementsState
    private val actionsState = mutableStateOf(preset.elements)
    var actions by actionsState
    private val clicksState = mutableStateOf(preset.clicks)
    var clicks by clicksState
    private val selectedState = mutableStateOf<String?>(null)
    var selected by selectedState
    private val toolsExpandedState = mutableStateOf(false)
    var toolsExpanded by toolsExpandedState
    private val toolsXState = mutableFloatStateOf(-1f)
    var toolsX
      get() = toolsXState.floatValue
      set(value) { toolsXState.floatValue = value }
    private val toolsYState = mutableFloatStateOf(0.02f)
    var toolsY
      get() = toolsYState.floatValue
      set(value) { toolsYState.floatValue = value }
    private val snapState = mutableStateOf(snap)
    var snap by snapState
    private val addingState = mutableStateOf(false)
    var adding by addingState
    private val propertiesState = mutableStateOf(false)
    var properties by propertiesState
    private val clickPropertiesState = mutableStateOf(false)
    var clickProperties by clickPropertiesState
    /**
     * The oldest snapshots are dropped beyond 40, in checkpoint.
     */
    private val historyState = mutableStateOf(listOf<SurfaceSnapshot>())
    var history by historyState
    private val canvasState = mutableStateOf(IntSize.Zero)
    var canvas by canvasState
    private val layoutScaleState = mutableFloatStateOf(layout.scale)
    var layoutScale
        get() = layoutScaleState.floatValue
        set(value) {
            layoutScaleState.floatValue = value
        }
    private val aspectState = mutableFloatStateOf(layout.aspect)
    var aspect
        get() = aspectState.floatValue
        set(value) { aspectState.floatValue = value }
    /**
     * Holds the unscaled source, the list the last scaleAll produced, and the layoutScale at the
     * start, or 0 when no gamepad control is present. It is valid only while its second item
     * equals elements.
     */
    private val scaleBaseState = mutableStateOf<Triple<List<InputSurfaceElement>, List<InputSurfaceElement>, Float>?>(null)
    private var scaleBase by scaleBaseState
    private val scaleValueState = mutableIntStateOf(100)
    private var scaleValue
        get() = scaleValueState.intValue
        set(value) { scaleValueState.intValue = value }
    /**
     * Holds the selected group before scaling, the group after scaling, and the percent applied.
     */
    private val pieceBaseState = mutableStateOf<Triple<List<InputSurfaceElement>, List<InputSurfaceElement>, Int>?>(null)
    private var pieceBase by pieceBaseState
    /**
     * The group of the selected element, taken from elements when it is stored there and otherwise
     * from shown. It is empty when nothing is selected.
     */
    private val piece: List<InputSurfaceElement>
        get() = element?.let { (if (elements.any { inner -> inner.id == it.id }) elements else shown).groupOf(it) }
            .orEmpty()
    /**
     * A narrower range applies to the whole layout and a wider one to a selected group.
     */
    val scaleRange: IntRange get() = if (piece.isEmpty()) 80..125 else 50..200
    /**
     * True only when a gamepad scaler exists and at least one element's id belongs to it.
     */
    private val rescales get() = gamepad?.let { probe -> elements.any { it.id in probe.ids } } == true
    /**
     * The percent the slider shows. For a group, it is pieceBase's percent while it still matches,
     * else 100. For the layout, it is the last scaleAll percent while unchanged; for gamepad
     * layouts it is layoutScale times 100, so 0.9 gives 90. When the draft and canvas orientations
     * differ, it uses the scale that oriented reports for the canvas.
     */
    val scale: Int get() = when {
        piece.isNotEmpty() -> pieceBase?.takeIf { it.second == piece && pieceLayout == elements }?.third ?: 100
        scaleBase?.second == elements -> scaleValue
        rescales -> (if (canvas.width > 0 && canvas.height > 0 && aspect > 0f) {
            if ((aspect < 1f) != (canvasAspect < 1f)) {
                OnScreenLayout.oriented(layout, canvas.width, canvas.height).scale
            } else {
                layoutScale
            }
        } else {
            layoutScale
        } * 100f).roundToInt()
        else -> 100
    }
    /** Width over height of the canvas, with the height taken as at least 1. */
    private val canvasAspect get() = canvas.width.toFloat() / canvas.height.coerceAtLeast(1)
    /**
     * What the canvas currently displays. It may hold controls not yet in elements, which stored
     * and beginEdit pull in.
     */
    private val shownState = mutableStateOf(listOf<InputSurfaceElement>())
    var shown by shownState

    /**
     * Checkpoints first so that undo returns to the pre-edit list. It then rebuilds elements from
     * what is displayed. When orientation flips, layoutScale is recomputed on a frame 1000 high,
     * so aspect 1.78 gives a width of 1780. The parameter aspect shadows the property, hence
     * this.aspect.
     */
    fun beginEdit(
        displayed: List<InputSurfaceElement>,
        aspect: Float,
        scaler: GamepadScaler? = gamepad,
    ) {
        checkpoint()
        toolsExpanded = false
        elements = OnScreenLayout.editorFrame(layout.copy(elements = elements), displayed)
        if (this.aspect > 0 && aspect > 0 && (this.aspect < 1f) != (aspect < 1f)) {
            layoutScale = OnScreenLayout.oriented(layout, (1000 * aspect).roundToInt(), 1000).scale
        }
        this.aspect = aspect
        scaler?.let { gamepad = it }
    }

    /**
     * When adoptDisplayedFrame restarted the edit, it has already checkpointed, so a checkpoint is
     * taken only otherwise, and only when the base is stale, which is the first step of a drag.
     */
    fun scaleAll(context: Context, percent: Int) {
        val adopted = adoptDisplayedFrame(context)
        val base = scaleBase.takeIf { it?.second == elements }
            ?: Triple(elements, elements, if (rescales) layoutScale else 0f).also { if (!adopted) checkpoint() }
        val target = percent / 100f
        val probe = gamepad
        // Gamepad controls go from the base scale to the target through the probe. Other controls
        // scale by the ratio, so a base of 0.8 and a target of 1.0 scale them by 1.25; their
        // results override the probe's output.
        elements = if (base.third > 0f && probe != null) {
            layoutScale = target
            val loose = base.first.filterNot { probe.ids.contains(it.id) }
            val mechanical = loose.scaled(target / base.third).associateBy { it.id }
            probe.rescale(base.first, base.third, target).map { mechanical[it.id] ?: it }
        } else {
            base.first.scaled(target)
        }
        scaleValue = percent
        scaleBase = Triple(base.first, elements, base.third)
    }

    /**
     * Returns at once when nothing is selected. Resizing always starts from the unscaled group in
     * the base, so moving to 120 and then 110 yields 110% of the original, not 132%.
     */
    fun scaleSelected(context: Context, percent: Int) {
        val id = selected ?: return
        val adopted = adoptDisplayedFrame(context)
        var base = pieceBase
        if (base == null || base.second != piece || pieceLayout != elements) {
            // beginEdit collapses the tools, so their expanded flag is saved and put back.
            if (!adopted && canvas.width > 0 && canvas.height > 0 && shown.isNotEmpty()) {
                val expanded = toolsExpanded
                beginEdit(shown, canvasAspect)
                toolsExpanded = expanded
            } else if (!adopted) {
                checkpoint()
            }
            val clicked = elements.firstOrNull { it.id == id } ?: return
            val group = elements.groupOf(clicked)
            base = Triple(group, group, 100)
        }
        val unscaled = base.first
        val resized = unscaled.resizedAroundCentre(percent / 100f)
        val scaledGroup = resized
            .associateBy { it.id }
        elements = elements.map { scaledGroup[it.id] ?: it }
        pieceBase = Triple(unscaled, resized, percent)
        pieceLayout = elements
    }

    /**
     * Makes sure the id is in elements, adopting shown through beginEdit, which checkpoints, when
     * the id is only displayed. Returns false when the id is in neither list.
     */
    private fun stored(id: String): Boolean = when {
        elements.any { it.id == id } -> true
        shown.any { it.id == id } -> {
            beginEdit(shown, canvasAspect)
            true
        }
        else -> false
    }

    /**
     * Lists stock gamepad controls at the current layoutScale, laid out for the canvas, minus
     * those already shown. It is empty without a gamepad or before the canvas has a size.
     */
    fun missing(context: Context): List<InputSurfaceElement> {
        val probe = gamepad ?: return emptyList()
        return if (canvas.width <= 0 || canvas.height <= 0) {
            emptyList()
        } else {
            val shownIds = shown.map { it.id }.toSet()
            val stock = probe.stock(layoutScale)
            OnScreenLayout
                .editorElements(
                    context,
                    layout.copy(elements = stock, aspect = 0f, scale = layoutScale),
                    canvas.width,
                    canvas.height,
                )
                .filterNot { it.id in shownIds }
        }
    }

    /**
     * Appends the stock version when the layout has a generated size and stock holds the id.
     * Otherwise it adopts shown and appends the element as given. An unbound keyboard control gets
     * the keyboard command, and the restored control becomes selected.
     */
    fun restore(context: Context, element: InputSurfaceElement) {
        val stock = gamepad?.stock(layoutScale)?.firstOrNull { it.id == element.id }
        if (OnScreenLayout.generatedSize(context, layout.copy(elements = elements), canvas.width, canvas.height) != null &&
            stock != null
        ) {
            checkpoint()
            elements = elements + stock
        } else {
            beginEdit(shown, canvasAspect)
            elements = elements + element
        }
        if (element.id == "builtin:keyboard" && actions[element.id] == null) {
            actions = actions + (element.id to InputAction.Command(InputCommand.KEYBOARD))
        }
        selected = element.id
    }

    fun checkpoint() {
        history = (history + SurfaceSnapshot(elements, actions, clicks, layoutScale, aspect)).takeLast(40)
    }

    /**
     * Pops the latest snapshot and does nothing when the history is empty.
     */
    fun undo() {
        val before = history.lastOrNull() ?: return
        elements = before.elements
        actions = before.actions
        clicks = before.clicks
        layoutScale = before.scale
        aspect = before.aspect
        history = history.dropLast(1)
    }

    /**
     * A stored id gets a checkpoint. Otherwise stored pulls shown in through beginEdit, which
     * checkpoints too. The control's action and click bindings are dropped with it.
     */
    fun remove(id: String) {
        if (elements.any { it.id == id }) checkpoint() else stored(id)
        elements = elements.filterNot { it.id == id }
        actions = actions - id
        clicks = clicks - id
        selected = null
    }

    /**
     * An id found in neither elements nor shown leaves the list unchanged.
     */
    fun update(element: InputSurfaceElement) {
        stored(element.id)
        elements = elements.map { if (it.id == element.id) element else it }
    }

    /** When the canvas's orientation differs from the draft's, restarts the edit from what the canvas shows. */
    private fun adoptDisplayedFrame(context: Context): Boolean {
        // Returns true only after restarting with a GamepadScaler built for the canvas size,
        // telling callers that a checkpoint was already taken.
        if (canvas.width > 0 && canvas.height > 0 && shown.isNotEmpty() && aspect > 0f &&
            (aspect < 1f) != (canvasAspect < 1f)
        ) {
            val expanded = toolsExpanded
            beginEdit(
                shown,
                canvasAspect,
                if (gamepad != null) GamepadScaler(context, canvas.width, canvas.height, layout) else null,
            )
            toolsExpanded = expanded
            return true
        }
        return false
    }

    /** Moves every control back to its default position on this canvas. */
    fun resetPositions(context: Context) {
        // Does nothing when positioned is null. Gamepad layouts also return layoutScale to 1.
        val adopted = adoptDisplayedFrame(context)
        val fitted = positioned ?: return
        if (!adopted) checkpoint()
        elements = fitted
        if (rescales) layoutScale = 1f
    }

    /** The default positions for the current controls, or null when they would change nothing. */
    val positioned: List<InputSurfaceElement>?
        get() = (if (rescales) gamepad!!.reset(elements) else defaults?.let { elements.withPositionsOf(it.refit(defaultsFrame)) })
            ?.takeIf { result -> result != elements || rescales && layoutScale != 1f }

    /** Refits controls placed for aspect [from] to the draft's aspect, unless the two already match. */
    private fun List<InputSurfaceElement>.refit(from: Float): List<InputSurfaceElement> = when {
        // An unknown aspect on either side leaves the controls as they are.
        from <= 0f || aspect <= 0f -> this
        // Within 1% counts as a match: 1.78 over 1.77 is about 1.0056, so the controls stay
        // unchanged.
        abs(from / aspect - 1f) < 0.01f -> this
        else -> OnScreenLayout.fit(this, from, 1f, (aspect * 1000).roundToInt().coerceAtLeast(1), 1000, Rect())
    }

    /**
     * Resolves against the draft's actions rather than the saved ones.
     */
    fun action(e: InputSurfaceElement) = preset.copy(elements = actions).action(e)
    fun clickAction(e: InputSurfaceElement) = preset.copy(elements = actions, clicks = clicks).clickAction(e)
    val element: InputSurfaceElement?
        get() = elements.firstOrNull { it.id == selected } ?: shown.firstOrNull { it.id == selected }
    /**
     * True when any of the five values differs from the saved layout or preset. History and
     * selection do not count.
     */
    val dirty: Boolean
        get() = elements != layout.elements ||
            actions != preset.elements ||
            clicks != preset.clicks ||
            layoutScale != layout.scale ||
            aspect != layout.aspect

}
