package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.input.PC_KEY_ROWS
import com.taldevik.launcher.input.PC_MODIFIERS
import com.taldevik.launcher.input.PcKey

/** Evdev code of Caps Lock, and of the two Shift keys. */
private const val CAPS_LOCK = 58
private val SHIFTS = setOf(42, 54)

/**
 * The on-screen PC keyboard along the bottom of the screen. Every key press and release goes to
 * [onKey] (evdev code, down). Modifiers stick: one tap holds one for the next key, a second tap
 * latches it, a third lets it go. [onAndroidKeyboard] switches to the Android keyboard and
 * [onClose] hides this one (also on Back). [heightFraction] overrides the saved size;
 * [showButtons] shows those two header buttons; [hoverFeedback] lights keys under a hovering
 * pointer.
 */
@Composable
fun PcKeyboard(
    onKey: (Int, Boolean) -> Unit,
    onAndroidKeyboard: () -> Unit,
    onClose: () -> Unit,
    heightFraction: Float? = null,
    showButtons: Boolean = true,
    hoverFeedback: Boolean = false,
) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { PcKeyboardPrefs.load(context) }
    val pal = LocalPalette.current
    val colors = MaterialTheme.colorScheme
    // Press counts by code: 1 held (or a modifier held for the next key), 2 a latched modifier.
    val mods = remember { mutableStateMapOf<Int, Int>() }
    // The sender each held code went down on, so its release goes to the same place.
    val heldAt = remember { mutableMapOf<Int, (Int, Boolean) -> Unit>() }
    val capsOn = remember { mutableStateOf(false) }
    val currentSend = rememberUpdatedState(onKey)
    val firstKey = remember { FocusRequester() }
    val shifted = SHIFTS.any { (mods[it] ?: 0) != 0 }
    // Keys of the groups hidden in the keyboard settings are left out; emptied rows drop.
    val hidden = PcKeyboardPrefs.hiddenKeys
    val rows = PC_KEY_ROWS.map { row -> row.filter { it.group == null || it.group !in hidden } }.filter { it.isNotEmpty() }
    // Nothing stays held once the keyboard goes away.
    DisposableEffect(Unit) {
        onDispose {
            heldAt.forEach { (code, send) -> send(code, false) }
            heldAt.clear()
            mods.clear()
        }
    }
    BackHandler(onBack = onClose)
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        with(
            PcKeyboardBoxContent(
                heightFraction, rows, pal, colors, showButtons, onAndroidKeyboard, onClose,
                mods, shifted, hoverFeedback, firstKey, currentSend, heldAt, capsOn,
            ),
        ) { Render() }
    }
}

/** A key went down: modifiers step through held, latched and off; other keys go down. */
internal fun pressKey(
    mods: SnapshotStateMap<Int, Int>,
    heldAt: MutableMap<Int, (Int, Boolean) -> Unit>,
    currentSend: State<(Int, Boolean) -> Unit>,
    key: PcKey,
) {
    val code = key.code
    val send = currentSend.value
    if (code in PC_MODIFIERS) {
        when (mods[code] ?: 0) {
            0 -> {
                send(code, true)
                heldAt[code] = send
                mods[code] = 1
            }
            1 -> mods[code] = 2
            else -> {
                (heldAt.remove(code) ?: send)(code, false)
                mods.remove(code)
            }
        }
        return
    }
    send(code, true)
    heldAt[code] = send
    mods[code] = 1
}

/**
 * A key came up: it goes up where it went down, Caps Lock flips [capsOn], and modifiers held for
 * this key (not latched ones) are let go.
 */
internal fun releaseKey(
    heldAt: MutableMap<Int, (Int, Boolean) -> Unit>,
    currentSend: State<(Int, Boolean) -> Unit>,
    capsOn: MutableState<Boolean>,
    mods: SnapshotStateMap<Int, Int>,
    key: PcKey,
) {
    val code = key.code
    // Modifiers change on press only.
    if (code in PC_MODIFIERS) return
    (heldAt.remove(code) ?: currentSend.value)(code, false)
    mods.remove(code)
    if (code == CAPS_LOCK) capsOn.value = !capsOn.value
    val oneShot = mods.filter { (m, count) -> m in PC_MODIFIERS && count == 1 }.keys.toList()
    for (m in oneShot) {
        (heldAt.remove(m) ?: currentSend.value)(m, false)
        mods.remove(m)
    }
}

/** One key of the PC keyboard, [weight] wide in its row; lit while [on], outlined when
 *  [latched]. The press and release each fire once per touch. */
@Composable
internal fun RowScope.KeyCap(
    label: String,
    weight: Float,
    on: Boolean,
    latched: Boolean,
    hoverFeedback: Boolean,
    modifier: Modifier,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    val pal = LocalPalette.current
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    val shape = RoundedCornerShape(6.dp)
    val lit = on || (hoverFeedback && hovered)
    Box(
        modifier
            .weight(weight)
            .fillMaxHeight()
            .background(if (lit) pal.signal.copy(alpha = if (on) 0.85f else 0.35f) else Color(0xFF22272E), shape)
            .border(1.dp, if (latched) pal.signal else Color(0x33FFFFFF), shape)
            .hoverable(hover, enabled = hoverFeedback)
            .pointerInput(onPress, onRelease) {
                awaitEachGesture {
                    awaitFirstDown().consume()
                    onPress()
                    waitForUpOrCancellation()?.consume()
                    onRelease()
                }
            }
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = Color.White,
            fontSize = (if (label.length > 3) 11 else 14).sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A small text button in the PC keyboard's title row. */
@Composable
internal fun HeaderButton(label: String, onClick: () -> Unit) {
    val pal = LocalPalette.current
    Box(
        Modifier
            .background(pal.signal.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
            .pointerInput(onClick) {
                awaitEachGesture {
                    awaitFirstDown().consume()
                    if (waitForUpOrCancellation()?.also { it.consume() } != null) onClick()
                }
            }
            .padding(horizontal = 10.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
