/*
 * Shows a custom-colour dialog in Compose, plus a clickable colour tile for use elsewhere.
 * ColorPickerDialog keeps hue, saturation, value and the hex text as its own state. The wheel, the
 * sliders and the hex field all write into that state, and the preview colour is recomputed from
 * it on every recomposition. OK, or Done in the hex field, parses the hex text, passes the colour
 * to onApply and then closes the dialog. The screen's size and orientation decide whether the
 * wheel sits beside the controls or above them, and how large it is drawn.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * A clickable 44dp colour tile with a border, focus glow and a content description.
 */
@Composable
fun ColorCube(
    color: Color,
    description: String,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val focused = interaction.rememberHot()
    val shape = RoundedCornerShape(10.dp)
    // The focus requester is attached first. Clip comes before background so the fill takes the
    // rounded shape. Both the click and the controller confirm run the same onClick.
    Box(
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .size(44.dp)
            .clip(shape)
            .background(color)
            .border(1.dp, palette.line2, shape)
            .glideBorder(focused, shape, palette.signal)
            .hoverable(interaction)
            .clickable(interaction, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onConfirm = onClick)
            .semantics { contentDescription = description },
    )
}

/**
 * Custom-colour picker: an HSV colour wheel (tap/drag to pick hue + saturation),
 * sliders and a `#RRGGBB` field, all sharing the same hue/sat/value state.
 * Commits an RGB int via [onApply].
 */
@Composable
fun ColorPickerDialog(
    title: String,
    initial: Int,
    onDismiss: () -> Unit,
    onApply: (Int) -> Unit,
) {
    val shown = rememberShown(onDismiss)
    // Closing only flips the visibility state. onDismiss is handed to rememberShown and is never
    // called directly here.
    val close = remember(shown) { { shown.targetState = false } }

    // The remember has no key, so initial is read once. A new initial passed while the dialog is
    // open does not reset the state.
    val hsv = remember { ThemeColors.toHsv(initial) }
    var hue by remember { mutableStateOf(hsv.h) }
    var sat by remember { mutableStateOf(hsv.s) }
    var value by remember { mutableStateOf(hsv.v) }
    var hexText by remember { mutableStateOf(ThemeColors.hex(initial)) }
    // Recomputed from hue, sat and value on every recomposition, so both previews follow any edit.
    val current = ThemeColors.fromHsv(hue, sat, value)

    // Default arguments keep the components that are not passed. For example, picked(v = 1.2f)
    // stores value 1 and leaves hue and sat unchanged. The hex text is rewritten on each call, so
    // the field follows the wheel and the sliders.
    fun picked(h: Float = hue, s: Float = sat, v: Float = value) {
        hue = h.coerceIn(0f, 360f)
        sat = s.coerceIn(0f, 1f)
        value = v.coerceIn(0f, 1f)
        hexText = ThemeColors.hex(ThemeColors.fromHsv(hue, sat, value))
    }

    val first = remember { FocusRequester() }
    val scroll = rememberScrollState()
    var typingHex by remember { mutableStateOf(false) }
    // first is attached to the hue slider, so that slider receives the initial focus.
    LaunchedEffect(Unit) { focusSoon { first } }
    // Keep the hex field in view while it is being edited.
    LaunchedEffect(typingHex, scroll.maxValue) {
        // The effect is keyed on maxValue as well. If the content height changes while the hex
        // field has focus, it scrolls to the bottom again.
        if (typingHex) scroll.animateScrollTo(scroll.maxValue)
    }

    // Wide landscape screens put the wheel beside the controls; the wheel shrinks with the screen height.
    val configuration = LocalConfiguration.current
    // Worked sizes. At 1280×720 the width wins and is at least 600, and 720−176 clamps to 216. At
    // 700×360 the wheel is 184, so short is true. In portrait, or below 600 wide, the wheel is
    // always 168.
    val beside = configuration.screenWidthDp > configuration.screenHeightDp && configuration.screenWidthDp >= 600
    val wheelSize = (if (beside) (configuration.screenHeightDp - 176).coerceIn(160, 216) else 168).dp
    val short = beside && wheelSize < 216.dp

    AppDialog(
        shown,
        close,
        "colorPicker",
        false,
        width = if (beside) 680.dp else 460.dp,
        scrollState = scroll,
    ) {
        DialogTitleRow(title, close)

        val wheel: @Composable () -> Unit = {
            ColorWheel(hue, sat, value, wheelSize, onPick = { h, s -> picked(h = h, s = s) })
        }

        // The compact side-by-side layout narrows the slider insets to leave room for the wheel.
        val gutter = if (short) 24.dp else 40.dp
        val sliders: @Composable () -> Unit = {
            SliderPadRow(gutter = gutter) {
                // The sliders are ordered brightness, hue, saturation. Each one goes through
                // picked, so its value is clamped and the hex text is refreshed.
                ValueSlider(UiText.BRIGHTNESS.localized(), value, 0f, 1f, onValueChange = { picked(v = it) })
                ValueSlider(
                    UiText.COLOR_HUE.localized(), hue, 0f, 360f,
                    onValueChange = { picked(h = it) },
                    trailingText = "${hue.toInt()}°",
                    focusRequester = first,
                )
                ValueSlider(UiText.COLOR_SATURATION.localized(), sat, 0f, 1f, onValueChange = { picked(s = it) })
            }
        }

        // Hex field: a valid entry updates the wheel and sliders; Done applies it.
        val hex: @Composable (Modifier) -> Unit = { modifier ->
            OutlinedTextField(
                value = hexText,
                onValueChange = { text ->
                    hexText = text
                    ThemeColors.parseHex(text)?.let { argb ->
                        val parsed = ThemeColors.toHsv(argb)
                        // A valid entry is assigned directly rather than through picked. That way
                        // the user's typed text stays exactly as entered instead of being
                        // reformatted. Invalid text is kept in the field but leaves the colour
                        // unchanged.
                        hue = parsed.h
                        sat = parsed.s
                        value = parsed.v
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    ThemeColors.parseHex(hexText)?.let { onApply(it); close() }
                }),
                modifier = (if (beside) modifier else modifier.fillMaxWidth())
                    .onFocusChanged { typingHex = it.isFocused },
            )
        }

        val confirm = remember(onApply, close) {
            {
                // Reads hexText through its state holder when clicked, not when remembered, so the
                // remember keys don't freeze an old value.
                val argb = ThemeColors.parseHex(hexText)
                if (argb != null) {
                    onApply(argb)
                    close()
                }
            }
        }
        // OK is greyed while the hex is invalid.
        val buttonsEnabled = ThemeColors.parseHex(hexText) != null

        if (beside) {
            // Wheel to the left, sliders to the right; preview, hex and Cancel/OK in a row below.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                wheel()
                Column(verticalArrangement = Arrangement.spacedBy(if (short) 2.dp else 8.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                    // Only the side-by-side layout marks the sliders as compact.
                    CompositionLocalProvider(LocalCompactSettings provides true) {
                        sliders()
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // Before/after preview (original colour | current).
                BeforeAfter(Color(initial), Color(current), Modifier.size(96.dp, 44.dp))
                hex(Modifier.weight(1f))
                SecondaryButton(stringResource(R.string.common_cancel), onClick = close, modifier = Modifier.width(128.dp))
                PrimaryButton(
                    text = stringResource(R.string.common_ok),
                    enabled = buttonsEnabled,
                    emphasized = true,
                    onClick = confirm,
                    modifier = Modifier.width(128.dp),
                )
            }
        } else {
        // Top: the wheel beside the original and current swatches.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            wheel()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                // The original colour comes first, then the current colour.
                Swatch(Color(initial))
                Swatch(Color(current))
            }
        }

        sliders()

        hex(Modifier)

        // Cancel/OK in one row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            SecondaryButton(stringResource(R.string.common_cancel), onClick = close, modifier = Modifier.weight(1f))
            PrimaryButton(
                text = stringResource(R.string.common_ok),
                enabled = buttonsEnabled,
                emphasized = true,
                onClick = confirm,
                modifier = Modifier.weight(1f),
            )
        }
        }
    }
}

/**
 * A plain 48dp display tile, with no focus or click handling.
 */
@Composable
private fun Swatch(color: Color) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(shape)
            .background(color)
            .border(1.dp, palette.line2, shape),
    )
}

/** Split preview: left half = [before], right half = [after]. */
@Composable
private fun BeforeAfter(before: Color, after: Color, modifier: Modifier) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    // The border is drawn after the clip, so it follows the rounded outline. Each half takes
    // weight 1 and is therefore equal.
    Row(modifier.clip(shape).border(1.dp, palette.line2, shape)) {
        Box(Modifier.weight(1f).fillMaxHeight().background(before))
        Box(Modifier.weight(1f).fillMaxHeight().background(after))
    }
}

/**
 * HSV colour wheel: hue sweeps the angle (0° = right, clockwise), saturation
 * the radius (centre = white → edge = full colour). Pick by tap or drag.
 * The marker sits at the current (hue, sat) and is filled with the current colour.
 */
@Composable
private fun ColorWheel(
    hue: Float,
    sat: Float,
    value: Float,
    wheelSize: Dp,
    onPick: (hue: Float, sat: Float) -> Unit,
) {
    // sizePx is taken as the wheel's diameter, and the canvas is square through size(wheelSize).
    fun at(offset: Offset, sizePx: Float) {
        val half = sizePx / 2f
        val dx = offset.x - half
        val dy = offset.y - half
        // Screen y grows downward, so the angle runs clockwise from the right. Adding 360 before
        // the modulo maps atan2's range to 0 up to 360. For example, a point straight above the
        // centre gives −90, which becomes 270.
        val h = ((Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 360f) % 360f)
        // Distance from the centre over the radius, capped at 1. A tap in a corner of the square
        // gives about 1.41, which becomes 1, so it picks full saturation.
        val s = min(1f, hypot(dx, dy) / half)
        onPick(h, s)
    }
    val cube = MaterialTheme.colorScheme.onBackground
    Canvas(
        modifier = Modifier
            .size(wheelSize)
            .pointerInput(Unit) {
                // Tap and drag each have their own pointerInput because the two detectors each
                // wait on their own gesture loop.
                detectTapGestures { offset -> at(offset, size.width.toFloat()) }
            }
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    at(change.position, size.width.toFloat())
                    // Marks the drag as used, so other gesture handlers, such as the dialog's
                    // scroll, skip it.
                    change.consume()
                }
            },
    ) {
        // The radius comes from the smaller side, which matches the half size used when picking.
        val radius = size.minDimension / 2f
        // Sweep of pure hues (full saturation, full value)…
        val sweep = Brush.sweepGradient((0..6).map { Color.hsv(it * 60f, 1f, 1f) })
        drawCircle(brush = sweep, radius = radius)
        // …fading radially to white at the centre (zero saturation).
        val fade = Brush.radialGradient(
            colors = listOf(Color.White, Color.Transparent),
            radius = radius,
        )
        // The wheel is always drawn at full brightness. The value only shows in the marker fill
        // and the previews.
        drawCircle(brush = fade, radius = radius)
        // Marker at the current (hue, sat).
        val rad = Math.toRadians(hue.toDouble())
        // The same polar mapping as the hit test, in reverse. For example, hue 90 with sat 0.5
        // puts the marker half a radius straight below the centre.
        val mx = radius + (cos(rad) * sat * radius).toFloat()
        val my = radius + (sin(rad) * sat * radius).toFloat()
        // Three stacked circles: a translucent dark ring, then a ring in the theme's onBackground
        // colour, then the current colour including brightness. These keep the marker visible on
        // any hue.
        drawCircle(
            color = Color.Black.copy(alpha = 0.55f),
            radius = 9.dp.toPx(),
            center = Offset(mx, my),
        )
        drawCircle(
            color = cube,
            radius = 7.dp.toPx(),
            center = Offset(mx, my),
        )
        drawCircle(
            color = Color.hsv(hue, sat, value),
            radius = 5.dp.toPx(),
            center = Offset(mx, my),
        )
    }
}

/** The labels of the colour picker's sliders. */
private enum class UiText(val res: Int) {
    /**
     * Each label is tied to its string resource and resolved in the current locale by localized().
     */
    BRIGHTNESS(R.string.theme_color_brightness),
    COLOR_HUE(R.string.theme_color_hue),
    COLOR_SATURATION(R.string.theme_color_saturation);

    @Composable
    fun localized(): String = stringResource(res)
}

/** The picker's sliders, one under another, inset by [gutter] on both sides. */
@Composable
private fun SliderPadRow(gutter: Dp, content: @Composable ColumnScope.() -> Unit) {
    // The sliders sit 4dp apart.
    Column(Modifier.fillMaxWidth().padding(horizontal = gutter), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
}
