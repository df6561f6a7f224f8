/*
 * Edits touchscreen gesture settings in a four-tab dialog and shows a short pill naming each
 * recognised gesture. The dialog keeps a working config in Compose state, read from GesturePrefs
 * for the given game; every field receives the current config and a change callback that replaces
 * the whole config with a copied value, so nothing reaches GesturePrefs until Save, except "use
 * defaults", which clears the game's override at once. Save writes, sets a saving flag, then
 * closes, and the end callback built by rememberShown reads that flag to call onSaved or
 * onDismiss. gestureLabel maps each recognised gesture to its label for GestureFeedback.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.GesturePrefs
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.input.TouchscreenGestures
import kotlinx.coroutines.delay

/** The actions a tap or hold gesture can run. */
private val GESTURE_TAP_ACTIONS = listOf("none", "left-click", "right-click", "middle-click", "keyboard", "menu", "steam")

/**
 * The touchscreen gesture settings: one, two and three finger gestures and the options, for
 * [game] when given (its own override; "use defaults" drops it) or for every game. Changes are
 * kept until saved: Save writes them and calls [onSaved], closing calls [onDismiss].
 */
@Composable
fun TouchGestureDialog(game: String?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    // Keyed on game, so a different game re-reads its settings instead of keeping the previous
    // working copy.
    var config by remember(game) { mutableStateOf(GesturePrefs.read(context, game)) }
    var tab by remember { mutableStateOf(0) }
    // Set when the dialog closes through Save, so the end callback saves instead of dismissing.
    var saving by remember { mutableStateOf(false) }
    // The flag is read when the callback runs at the end of closing, not when it is built, so the
    // value set by Save is seen.
    val s = rememberShown { if (saving) onSaved() else onDismiss() }
    val close = { s.targetState = false }
    // Fields never edit in place: each passes config.copy(...) with one field changed, and this
    // swaps the whole value, triggering recomposition.
    val change: (TouchGestureConfig) -> Unit = { config = it }
    AppDialog(s, close, "touchGestures", wide = true) {
        DialogTitleRow(stringResource(R.string.gesture_settings), close)
        if (game != null) {
            Text(
                stringResource(R.string.gesture_game) + ": " + game,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // Four titles map to indexes 0 to 3; index 3, the options tab, is handled by the else
        // branch below.
        val tabs = listOf(
            R.string.gesture_tab_one, R.string.gesture_tab_two, R.string.gesture_tab_three, R.string.gesture_tab_options,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            tabs.forEachIndexed { index, title ->
                val selected = tab == index
                // Equal weights give each tab a quarter of the row; the selected one gets primary
                // at 18% alpha behind it.
                TextButton(
                    onClick = { tab = index },
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface,
                            RoundedCornerShape(10.dp),
                        )
                        .testTag("gesture-tab-$index"),
                ) {
                    Text(stringResource(title), fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
        // The dialog content's receiver, passed to the builders that return scoped content and are
        // invoked with it.
        val scope = this
        when (tab) {
            0 -> {
                // Tap, double tap and long press choose from the tap action list, while drag
                // chooses from TouchGestureConfig.PAN_ACTIONS.
                GestureActionField("tap", R.string.gesture_tap, config.tapAction, GESTURE_TAP_ACTIONS) { change(config.copy(tapAction = it)) }
                GestureDoubleTapContent(config, change)
                GestureActionField("drag", R.string.gesture_drag, config.dragAction, TouchGestureConfig.PAN_ACTIONS) { change(config.copy(dragAction = it)) }
                MouseDragModeContent(config, change)(scope)
                GestureLongPressContent(config, GESTURE_TAP_ACTIONS, change)
            }
            1 -> {
                TwoFingerTapGestureField(config, GESTURE_TAP_ACTIONS, change)
                TwoFingerDragGestureField(config, change)
                TwoFingerHoldGestureField(config, GESTURE_TAP_ACTIONS, change)
                PinchGestureField(config, change)
            }
            2 -> {
                ThreeFingerTapGestureField(config, GESTURE_TAP_ACTIONS, change)
                ThreeFingerDragGestureField(config, change)
                ThreeFingerHoldCardContent(config, GESTURE_TAP_ACTIONS, change)(scope)
            }
            else -> {
                GestureThresholdContent(config, change)(scope)
                GestureDebugContent(config, change)(scope)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shown only for a game that has an override; clearing writes immediately, without
            // Save, and the re-read loads what GesturePrefs now returns for that game.
            if (game != null && GesturePrefs.hasOverride(context, game)) {
                SecondaryButton(stringResource(R.string.gesture_use_defaults), modifier = Modifier.testTag("gesture-use-defaults")) {
                    GesturePrefs.clear(context, game)
                    config = GesturePrefs.read(context, game)
                }
            }
            SecondaryButton(stringResource(R.string.gesture_reset), modifier = Modifier.testTag("gesture-reset")) {
                // Resets only the working copy to the config's defaults; it is stored only if Save
                // follows.
                config = TouchGestureConfig()
            }
            // Saving is written before close so the end callback takes the onSaved path.
            PrimaryButton(stringResource(R.string.gesture_save_changes), modifier = Modifier.testTag("gesture-save")) {
                GesturePrefs.save(context, game, config)
                saving = true
                close()
            }
        }
    }
}

/** The label of a recognised gesture. */
@Composable
private fun gestureLabel(gesture: TouchscreenGestures.Gesture): String = stringResource(
    when (gesture) {
        // The when is used as a value, so it must cover every Gesture constant; a new gesture
        // needs a label here.
        TouchscreenGestures.Gesture.TAP -> R.string.gesture_tap
        TouchscreenGestures.Gesture.DOUBLE_TAP -> R.string.gesture_double_tap
        TouchscreenGestures.Gesture.LONG_PRESS -> R.string.gesture_long_press
        TouchscreenGestures.Gesture.DRAG -> R.string.gesture_drag
        TouchscreenGestures.Gesture.PINCH -> R.string.gesture_pinch
        TouchscreenGestures.Gesture.TWO_FINGER_TAP -> R.string.gesture_two_tap
        TouchscreenGestures.Gesture.TWO_FINGER_DRAG -> R.string.gesture_two_drag
        TouchscreenGestures.Gesture.TWO_FINGER_HOLD -> R.string.gesture_two_hold
        TouchscreenGestures.Gesture.THREE_FINGER_TAP -> R.string.gesture_three_tap
        TouchscreenGestures.Gesture.THREE_FINGER_DRAG -> R.string.gesture_three_drag
        TouchscreenGestures.Gesture.THREE_FINGER_HOLD -> R.string.gesture_three_hold
    },
)

/**
 * A short pill at the top of the screen naming the gesture just recognised; it fades out when
 * [gesture] goes back to null.
 */
@Composable
fun GestureFeedback(gesture: TouchscreenGestures.Gesture?) {
    // The last gesture stays on screen while the pill fades out.
    var last by remember { mutableStateOf<TouchscreenGestures.Gesture?>(null) }
    // A non-null gesture is remembered so the pill still has text while fading out after gesture
    // becomes null.
    LaunchedEffect(gesture) { if (gesture != null) last = gesture else delay(300) }
    Box(Modifier.fillMaxSize().padding(top = 24.dp), contentAlignment = Alignment.TopCenter) {
        // Visibility follows gesture alone; during the fade-out the content falls back to the
        // remembered gesture.
        AnimatedVisibility(gesture != null, enter = fadeIn(), exit = fadeOut()) {
            val shown = gesture ?: last
            if (shown != null) {
                // The pill is centred at the top with 24dp top padding, on the surface color at
                // 85% alpha.
                Text(
                    gestureLabel(shown),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f), RoundedCornerShape(50))
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("gesture-feedback"),
                )
            }
        }
    }
}
