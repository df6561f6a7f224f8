package com.taldevik.launcher.session

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.view.Display
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Output-resolution choices of a session and their sizes. A choice is "screen" (the panel's size),
 * "follow" or "follow/<scale>" (the live window, divided by the scale), a preset "<height>p", a
 * literal "WxH", or "link/landscape" / "link/portrait" (use the other orientation's choice).
 */
object SessionDisplay {
    private const val FOLLOW = "follow"
    private val PRESET_HEIGHTS = listOf(1080, 900, 800, 720, 600, 540, 480)
    private val FOLLOW_PRESETS = listOf(1.5f, 2f)

    fun isFollow(choice: String): Boolean = choice == FOLLOW || choice.startsWith("$FOLLOW/")

    fun isLink(choice: String): Boolean = choice.startsWith("link/")

    /** The scale of a follow choice ("follow" is 1); null for any other choice or a bad scale. */
    fun followScale(choice: String): Float? = when {
        choice == FOLLOW -> 1f
        choice.startsWith("$FOLLOW/") ->
            choice.removePrefix("$FOLLOW/").toFloatOrNull()?.takeIf { it >= 1f }
        else -> null
    }

    fun followScaled(scale: Float): String = if (scale <= 1f) FOLLOW else "$FOLLOW/${formatScale(scale)}"

    /** 1.5 → "1.5", 2.0 → "2". */
    fun formatScale(scale: Float): String {
        val rounded = (scale * 100).roundToInt() / 100f
        return if (rounded == rounded.toInt().toFloat()) rounded.toInt().toString()
        else String.format(Locale.US, "%.2f", rounded).trimEnd('0').trimEnd('.')
    }

    /** 720 for "720p"; null for anything else. */
    fun presetHeight(choice: String): Int? =
        choice.takeIf { it.endsWith("p") }?.dropLast(1)?.toIntOrNull()?.takeIf { it > 0 }

    /** The choice that applies in the given orientation; a link takes the other orientation's. */
    fun effectiveChoice(landscape: String, portrait: String, isPortrait: Boolean): String {
        val own = if (isPortrait) portrait else landscape
        val other = if (isPortrait) landscape else portrait
        return if (isLink(own)) (if (isLink(other)) "screen" else other) else own
    }

    /** The panel's size in pixels, long side first. */
    fun panelSize(context: Context): Pair<Int, Int> {
        val dm = context.getSystemService(DisplayManager::class.java)
        val display = dm?.getDisplay(Display.DEFAULT_DISPLAY)
        val mode = display?.mode
        val w = mode?.physicalWidth ?: context.resources.displayMetrics.widthPixels
        val h = mode?.physicalHeight ?: context.resources.displayMetrics.heightPixels
        return maxOf(w, h) to minOf(w, h)
    }

    /** The panel's size in landscape. */
    fun screenSize(panel: Pair<Int, Int>): Pair<Int, Int> =
        maxOf(panel.first, panel.second) to minOf(panel.first, panel.second)

    /**
     * The landscape size of [height] lines in [shape] ("auto" takes the panel's aspect, or "W:H"),
     * or [custom] when given. Sides are even and never above the panel.
     */
    fun resolve(
        panel: Pair<Int, Int>,
        height: Int,
        shape: String,
        custom: Pair<Int, Int>? = null,
    ): Pair<Int, Int> {
        if (custom != null) return custom
        val screen = screenSize(panel)
        val aspect = shape.split(':').takeIf { it.size == 2 }
            ?.let { (a, b) -> a.toFloatOrNull()?.let { x -> b.toFloatOrNull()?.takeIf { it > 0f }?.let { x / it } } }
            ?: (screen.first.toFloat() / screen.second.coerceAtLeast(1))
        val h = height.coerceAtMost(screen.second)
        val w = (h * aspect).roundToInt().coerceAtMost(screen.first)
        return even(w) to even(h)
    }

    /**
     * The size of [choice] on [panel]; landscape unless [portrait], where the sides are swapped.
     */
    fun resolveChoice(panel: Pair<Int, Int>, choice: String, portrait: Boolean = false): Pair<Int, Int> {
        val screen = screenSize(panel)
        val landscape = when {
            choice == "screen" || isLink(choice) -> screen
            isFollow(choice) -> {
                val scale = followScale(choice) ?: 1f
                even((screen.first / scale).roundToInt()) to even((screen.second / scale).roundToInt())
            }
            presetHeight(choice) != null -> resolve(panel, presetHeight(choice)!!, "auto")
            else -> parse(choice)?.let { (w, h) -> maxOf(w, h) to minOf(w, h) } ?: resolve(panel, 720, "auto")
        }
        return if (portrait) landscape.second to landscape.first else landscape
    }

    /** The choices offered for [panel]: screen, follow, follow scales and presets below the panel. */
    fun resolutionOptions(panel: Pair<Int, Int>): List<String> {
        val screen = screenSize(panel)
        return listOf("screen", FOLLOW) + FOLLOW_PRESETS.map(::followScaled) +
            PRESET_HEIGHTS.filter { it < screen.second }.map { "${it}p" }
    }

    /**
     * The output size for a window of [w]×[h] followed at [scale]. With [controlsBelow] the game
     * keeps the area above the controls.
     */
    fun followSize(w: Int, h: Int, controlsBelow: Boolean, scale: Float): Pair<Int, Int> {
        val height = if (controlsBelow) unfoldedGameHeight(w, h) else h
        val s = scale.coerceAtLeast(1f)
        return even((w / s).roundToInt()) to even((height / s).roundToInt())
    }

    /** A device with a hinge sensor. */
    fun foldable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)

    /**
     * The game's height on an unfolded screen with controls below: the output's aspect at full
     * width when given, else 16:9, leaving at least a third of the screen for the controls.
     */
    fun unfoldedGameHeight(width: Int, fullHeight: Int, outputAspect: Float = 0f): Int {
        val aspect = if (outputAspect > 0f) outputAspect else 16f / 9f
        val wanted = (width / aspect).roundToInt()
        return wanted.coerceAtMost(fullHeight * 2 / 3).coerceAtLeast(1)
    }

    /**
     * Whether on-screen controls go below the game: only on a foldable with the option on, a
     * window taller than wide and at least 600dp at its smallest, not in picture-in-picture, and,
     * with a controller or the built-in pad, only when the user asked for it anyway.
     */
    fun unfoldedControlsWanted(
        enabled: Boolean,
        foldable: Boolean,
        controllerConnected: Boolean,
        withController: Boolean,
        builtinPad: Boolean,
        pip: Boolean,
        width: Int,
        height: Int,
        smallestWidthDp: Int,
    ): Boolean {
        if (!enabled || !foldable || pip) return false
        if ((controllerConnected || builtinPad) && !withController) return false
        if (width <= 0 || height <= 0) return false
        return smallestWidthDp >= 600 && height * 10 >= width * 9
    }

    private fun parse(text: String): Pair<Int, Int>? =
        text.trim().split('x', 'X', '×', '*').takeIf { it.size == 2 }
            ?.let { (a, b) -> a.trim().toIntOrNull()?.let { w -> b.trim().toIntOrNull()?.let { w to it } } }
            ?.takeIf { it.first > 0 && it.second > 0 }

    private fun even(v: Int) = (v and 1.inv()).coerceAtLeast(2)
}
