package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.LegacyGamepadLayout
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.rescaleBetween

/** Rescales and resets a layout's elements against the stock gamepad layout
 *  ([LegacyGamepadLayout]) or, for a kit, against the editor's placement of it. */
internal class GamepadScaler(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val layout: SavedInputLayout,
) {
    /** The ids of the stock layout's elements at scale 1. */
    val ids: Set<String> = generator(1f).elements().mapTo(mutableSetOf()) { it.id }

    /** A fresh stock layout generator at the given scale. */
    private fun generator(scale: Float) = LegacyGamepadLayout(context, width, height, scale = scale)
    /**
     * This is not cached: every call builds a new generator and new elements.
     */
    fun stock(scale: Float) = generator(scale).elements()

    /** The stock elements at this scale, as the editor places them; the layout's seventh field
     *  is zeroed and its tenth emptied for that. */
    private fun placed(scale: Float) =
        OnScreenLayout.editorElements(
            context,
            layout.copy(
                layout.component1(), layout.component2(), stock(scale), layout.component4(),
                layout.component5(), layout.component6(), 0f, layout.component8(), scale,
                emptyList(), layout.component11(), layout.component12(),
            ),
            width,
            height,
        )

    /**
     * A kit whose stored elements have no generated size at the old scale is mapped through the
     * editor's placement at both scales. Everything else uses the stock generator.
     */
    fun rescale(
        stored: List<InputSurfaceElement>,
        from: Float,
        to: Float,
    ): List<InputSurfaceElement> =
        if (PadKit.forOverlay(context, layout) != null &&
            OnScreenLayout.generatedSize(context, layout.copy(elements = stored, scale = from), width, height) == null
        ) {
            // The stock elements at both scales go along with the placements so elements that only
            // exist in the stock layout can still be matched.
            rescaleBetween(stored, placed(from), placed(to), stock(from), stock(to))
        } else {
            generator(to).rescale(stored, generator(from))
        }

    /**
     * Elements the stock generator regenerates go back to their scale-1 form. Ids it doesn't
     * produce keep their stored values, and the list keeps its order.
     */
    fun reset(stored: List<InputSurfaceElement>): List<InputSurfaceElement> {
        val stockElements = generator(1f).regenerate(stored).associateBy { it.id }
        return stored.map { stockElements[it.id] ?: it }
    }
}
