package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/** The delays, in ms, the gesture delay rows offer. */
private val GESTURE_DELAYS = listOf(150L, 200L, 250L, 300L, 400L, 500L, 600L, 800L, 1000L)

/** The label of a gesture action id; an id without a label shows as itself. */
@Composable
internal fun gestureActionLabel(id: String): String = when (id) {
    "none" -> stringResource(R.string.gesture_none)
    "left-click" -> stringResource(R.string.gesture_left_click)
    "right-click" -> stringResource(R.string.gesture_right_click)
    "middle-click" -> stringResource(R.string.gesture_middle_click)
    "scroll" -> stringResource(R.string.gesture_scroll)
    "keyboard" -> stringResource(R.string.gesture_keyboard)
    "move" -> stringResource(R.string.gesture_movement)
    "arrows" -> stringResource(R.string.gesture_arrows)
    "arrows-inverted" -> stringResource(R.string.gesture_arrows_inverted)
    "left-drag" -> stringResource(R.string.gesture_left_drag)
    "right-drag" -> stringResource(R.string.gesture_right_drag)
    "middle-pan" -> stringResource(R.string.gesture_middle_pan)
    "middle-pan-inverted" -> stringResource(R.string.gesture_middle_pan_inverted)
    else -> id
}

/** Picks the action of the gesture [id] out of [options]. */
@Composable
internal fun GestureActionField(
    id: String,
    label: Int,
    value: String,
    options: List<String>,
    onChange: (String) -> Unit,
) {
    val host = rememberMenuHost()
    // A stored action that is no longer offered still shows as the current choice.
    val choices = (if (value in options) options else listOf(value) + options)
        .map { it to gestureActionLabel(it) }
    ChoiceRow(host, "gesture-$id", stringResource(label), null, choices, value, onChange = onChange)
}

/** An on/off gesture setting. */
@Composable
internal fun GestureToggle(title: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    val host = rememberMenuHost()
    ToggleRow(host, "gesture-toggle-$title", stringResource(title), null, checked, onChange = onChange)
}

/** A gesture delay in ms, out of [GESTURE_DELAYS] (and the current value). */
@Composable
internal fun GestureDelay(title: String, value: Long, onChange: (Long) -> Unit) {
    val host = rememberMenuHost()
    val ms = stringResource(R.string.gesture_ms)
    val delays = (GESTURE_DELAYS + value).distinct().sorted().map { it to "$it $ms" }
    ChoiceRow(host, "gesture-delay-$title", title, null, delays, value, onChange = onChange)
}

/** One choice out of a few, as a segmented row. */
@Composable
internal fun GestureChoiceChips(
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    SegmentedTabs(
        options,
        selected,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        { Modifier.testTag("gesture-choice-$it") },
        onSelect,
    )
}

/**
 * What a held gesture does with the mouse button ("click" once or "hold" it down) and after how
 * long; nothing shows while the gesture's [action] is "none".
 */
@Composable
internal fun GestureHoldOptions(
    action: String,
    mouseBehavior: String,
    durationMs: Long,
    onMouseBehavior: (String) -> Unit,
    onDuration: (Long) -> Unit,
) {
    if (action == "none") return
    val host = rememberMenuHost()
    ChoiceRow(
        host,
        "gesture-mouse-behavior",
        stringResource(R.string.gesture_mouse_behavior),
        null,
        listOf(
            "click" to stringResource(R.string.gesture_click_once),
            "hold" to stringResource(R.string.gesture_hold_button),
        ),
        mouseBehavior,
        onChange = onMouseBehavior,
    )
    GestureDelay(stringResource(R.string.gesture_hold_delay), durationMs, onDuration)
}
