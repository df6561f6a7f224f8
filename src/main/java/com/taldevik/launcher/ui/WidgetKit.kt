package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private val RowShape = RoundedCornerShape(14.dp)

/** The icons of the app's menus, under the names the menus use. */
object AppIcons {
    val Edit: ImageVector get() = Icons.Filled.Edit
    val LibraryAdd: ImageVector get() = Icons.Filled.LibraryAdd
    val RemoveDone: ImageVector get() = Icons.Filled.RemoveDone
    val DeleteForever: ImageVector get() = Icons.Filled.DeleteForever
    val CheckCircle: ImageVector get() = Icons.Filled.CheckCircle
    val RadioOff: ImageVector get() = Icons.Filled.RadioButtonUnchecked
}

/** The label of a text button in the app's dialogs. */
@Composable
fun AdbTextLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Plain body text. */
@Composable
fun BodyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text,
        modifier = modifier,
        color = if (color == Color.Unspecified) MaterialTheme.colorScheme.onBackground else color,
        fontSize = 14.sp,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A back arrow with [label]; [iconOnly] shows the arrow alone, with the label as its description.
 */
@Composable
fun BackLink(label: String, iconOnly: Boolean = false, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .focusGlide(CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = if (iconOnly) label else null, tint = colors.onBackground, modifier = Modifier.size(20.dp))
        if (!iconOnly) Text(label, color = colors.onBackground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The title over a [Panel]. */
@Composable
fun Section(title: String) {
    Text(
        title.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
}

/** A rounded card holding rows. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RowShape).padding(vertical = 4.dp),
        content = content,
    )
}

/** A titled group of rows: a [SettingsGroup] with [title]. */
@Composable
fun RowGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    SettingsGroup(title, content = content)
}

/**
 * A focusable list row; [content] gets whether the row is hot (focused or hovered).
 * [highlighted] draws it in the accent, [selected] fills it, [compact] makes it lower.
 */
@Composable
fun ListRow(
    highlighted: Boolean = false,
    selected: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit = {},
    content: @Composable RowScope.(hot: Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    Row(
        modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(
                when {
                    selected -> colors.primary.copy(alpha = 0.14f)
                    highlighted -> colors.primary.copy(alpha = 0.08f)
                    else -> colors.surface
                },
                RowShape,
            )
            .glideBorder(hot, RowShape, idleColor = Color.Transparent)
            .clickable(source, indication = null, enabled = enabled, onClick = onClick)
            .heightIn(min = if (compact) 40.dp else 52.dp)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 6.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content(hot)
    }
}

/** Snaps [v] to the nearest stop of [range] taken every [step]. */
private fun snap(v: Float, range: IntRange, step: Int): Int {
    val s = step.coerceAtLeast(1)
    val n = ((v - range.first) / s).roundToInt()
    return (range.first + n * s).coerceIn(range.first, range.last.coerceAtLeast(range.first))
}

/**
 * The slider shared by [SliderRow] and [ValueSlider]: [value] on [range] in stops of [step].
 * [onChange] runs for each new stop while dragging when [live], else once the drag ends; [onCommit]
 * runs when the drag ends.
 */
@Composable
private fun IntSlider(
    value: Int,
    range: IntRange,
    step: Int,
    enabled: Boolean,
    live: Boolean,
    modifier: Modifier,
    onChange: (Int) -> Unit,
    onCommit: ((Int) -> Unit)? = null,
    onMoved: (Int) -> Unit = {},
) {
    var dragged by remember(value) { mutableIntStateOf(value) }
    val span = (range.last - range.first).coerceAtLeast(0)
    val stops = if (span == 0) 0 else (span / step.coerceAtLeast(1) - 1).coerceAtLeast(0)
    Slider(
        value = dragged.toFloat(),
        onValueChange = { v ->
            val next = snap(v, range, step)
            if (next != dragged) {
                dragged = next
                onMoved(next)
                if (live) onChange(next)
            }
        },
        onValueChangeFinished = {
            if (!live && dragged != value) onChange(dragged)
            onCommit?.invoke(dragged)
        },
        valueRange = range.first.toFloat()..range.last.coerceAtLeast(range.first + 1).toFloat(),
        steps = stops,
        enabled = enabled && span > 0,
        modifier = modifier.focusGlide(CircleShape),
    )
}

/** A settings row with a title, a hint and the current value, over a slider. */
@Composable
private fun SliderRowBody(
    title: String,
    hint: String?,
    value: Int,
    range: IntRange,
    step: Int,
    text: ((Int) -> String)?,
    modifier: Modifier,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    onCommit: ((Int) -> Unit)?,
) {
    val colors = MaterialTheme.colorScheme
    var shown by remember(value) { mutableIntStateOf(value) }
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = if (enabled) colors.onBackground else colors.onSurfaceVariant, fontSize = 15.sp)
                if (!hint.isNullOrEmpty()) Text(hint, color = colors.onSurfaceVariant, fontSize = 12.5.sp)
            }
            Text(text?.invoke(shown) ?: "$shown", color = colors.onSurfaceVariant, fontSize = 13.sp, maxLines = 1)
        }
        IntSlider(
            value, range, step, enabled,
            live = onCommit == null,
            modifier = Modifier.fillMaxWidth(),
            onChange = onChange,
            onCommit = onCommit,
            onMoved = { shown = it },
        )
    }
}

/** A slider setting: [label] and [hint] over a slider of [value] on [range] in stops of [step]. */
@Composable
fun SliderRow(
    label: String,
    hint: String? = null,
    value: Int,
    range: IntRange,
    step: Int = 1,
    format: ((Int) -> String)? = null,
    valueText: ((Int) -> String)? = null,
    display: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    req: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: (Int) -> Unit,
) {
    SliderRowBody(label, hint, value, range, step, format ?: valueText ?: display, modifier.then(req), enabled, onChange, null)
}

/** [SliderRow] in the form the HUD settings use. */
@Composable
fun SliderRow(
    value: Int,
    range: IntRange,
    labelText: String,
    supportingText: String?,
    step: Int = 1,
    display: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    onChange: (Int) -> Unit,
) {
    SliderRowBody(labelText, supportingText, value, range, step, display, modifier, true, onChange, null)
}

/** [SliderRow] under a [title]; with [onCommit] the value is handed over once the drag ends. */
@Composable
fun SliderRow(
    value: Int,
    range: IntRange,
    title: String,
    hint: String?,
    step: Int = 1,
    enabled: Boolean = true,
    format: ((Int) -> String)? = null,
    display: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    onCommit: ((Int) -> Unit)? = null,
    onChange: (Int) -> Unit = {},
) {
    SliderRowBody(title, hint, value, range, step, format ?: display, modifier, enabled, onChange, onCommit)
}

/** A labelled slider of a fraction or angle from [min] to [max], with [trailingText] beside it. */
@Composable
fun ValueSlider(
    label: String,
    value: Float,
    min: Float,
    max: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    trailingText: String? = null,
    focusRequester: FocusRequester? = null,
) {
    val colors = MaterialTheme.colorScheme
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.weight(1f))
            if (trailingText != null) Text(trailingText, color = colors.onSurfaceVariant, fontSize = 12.sp)
        }
        Slider(
            value = value.coerceIn(min, max),
            onValueChange = onValueChange,
            valueRange = min..max,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusGlide(CircleShape),
        )
    }
}

/** A titled slider line: [title], the value text, and the slider under them. */
@Composable
private fun ValueSliderBody(
    title: String,
    value: Int,
    range: IntRange,
    step: Int,
    enabled: Boolean,
    live: Boolean,
    text: ((Int) -> String)?,
    modifier: Modifier,
    sliderModifier: Modifier = Modifier,
    onChange: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    var shown by remember(value) { mutableIntStateOf(value) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (title.isNotEmpty() || text != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = if (enabled) colors.onBackground else colors.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(text?.invoke(shown) ?: "$shown", color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
        }
        IntSlider(value, range, step, enabled, live, sliderModifier.fillMaxWidth(), onChange, onMoved = { shown = it })
    }
}

/** A slider of [value] on [valueRange]; [onValueChange] gets each stop the drag reaches. */
@Composable
fun ValueSlider(
    value: Int,
    valueRange: IntRange,
    step: Int = 1,
    enabled: Boolean = true,
    title: String,
    valueText: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    onValueChange: (Int) -> Unit,
) {
    ValueSliderBody(title, value, valueRange, step, enabled, live = false, valueText, modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), onChange = onValueChange)
}

/** A slider of [current] on [range]; [live] reports every stop, else only the last; [trackWidth] in px caps the slider. */
@Composable
fun ValueSlider(
    current: Int,
    range: IntRange,
    step: Int = 1,
    live: Boolean = false,
    label: String,
    valueText: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    trackWidth: Float? = null,
    onChanged: (Int) -> Unit,
) {
    val width = trackWidth?.let { with(LocalDensity.current) { it.toDp() } }
    ValueSliderBody(
        label, current, range, step, true, live, valueText,
        if (width != null) Modifier.width(width) else Modifier.fillMaxWidth(),
        sliderModifier = modifier,
        onChange = onChanged,
    )
}

/** A slider of [value] on [range], [height] tall; [continuous] reports every stop while dragging. */
@Composable
fun ValueSlider(
    value: Int,
    range: IntRange,
    step: Int = 1,
    continuous: Boolean = false,
    label: String,
    format: ((Int) -> String)? = null,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    onChange: (Int) -> Unit,
) {
    IntSlider(
        value, range, step, true, continuous,
        modifier.heightIn(min = height).semantics { contentDescription = label },
        onChange,
    )
}

/**
 * A slider over positions [range] (the stop [index] picked), showing [value] as its text and
 * [describe] of the stop being dragged to; [onChange] gets the stop once the drag ends.
 */
@Composable
fun ValueSlider(
    value: String,
    index: Int,
    range: IntRange,
    step: Int = 1,
    focusable: Boolean = true,
    describe: (Int) -> String,
    modifier: Modifier = Modifier,
    onChange: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    var shown by remember(index) { mutableIntStateOf(index) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Text(if (shown == index) value else describe(shown), color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        IntSlider(
            index, range, step, true, false,
            modifier.fillMaxWidth().focusProperties { canFocus = focusable },
            onChange,
            onMoved = { shown = it },
        )
    }
}

/** The rows of a step-out panel, in a column; the panel scrolls them when they are taller than it. */
@Composable
fun StepList(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/** Holds page swiping off while in the composition. */
@Composable
fun SwipeLock() {
    DisposableEffect(Unit) {
        PageSwipe.locks++
        onDispose { PageSwipe.locks-- }
    }
}

/** A row of action buttons under a section's text. */
@Composable
fun Actions(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
