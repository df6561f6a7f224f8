/*
 * Renders an on-glasses soft keyboard in Compose and turns key taps into calls on an XrKeyTarget:
 * type, backspace and enter. XrKeyboard holds the shift and symbols state and gets the character
 * rows from XrKeys.rows. It adds shift and backspace around the third row and builds a fixed
 * bottom row itself. Key and KeyIcon both draw through KeyBox, which combines pointer hover from
 * rememberXrPointed with press state from an interaction source to drive the animated fill, scale
 * and border. Repeatable keys run their action on a timer while held, then drop the click that
 * arrives on release.
 */
package com.taldevik.launcher.session.xr

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.outlined.KeyboardReturn
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlinx.coroutines.delay

/**
 * On-glasses keyboard that sends keys to an [XrKeyTarget]. Layout comes from [XrKeys]; the
 * shift arrow uppercases the next key (one-shot) and `?123` swaps in the symbols view.
 */
@Composable
fun XrKeyboard(target: XrKeyTarget) {
    // Cleared by type after any one character, including comma, space and period; backspace and
    // enter leave it set.
    var shift by remember { mutableStateOf(false) }
    // Stays on until the toggle key is tapped again and is passed to XrKeys.rows to pick the
    // layout.
    var symbols by remember { mutableStateOf(false) }

    // Character keys go through this helper so shift lasts for one character; backspace and enter
    // call the target directly and never clear it.
    fun type(text: String) {
        target.type(text)
        if (shift) shift = false // one-shot capitalize
    }

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The shift and backspace keys hang off index 2, so if rows yields fewer than three rows,
        // neither key appears.
        XrKeys.rows(symbols, shift).forEachIndexed { index, row ->
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Shift sits at the start of the third row.
                if (index == 2) KeyIcon(Icons.Outlined.KeyboardArrowUp, stringResource(R.string.pckb_key_shift),
                    selected = shift, weight = 1.5f, repeatable = false) { shift = !shift }
                // Each character gets its own weight-1 key; its case already comes from rows,
                // which receives shift.
                row.forEach { ch ->
                    val s = ch.toString()
                    Key(label = s, onClick = { type(s) })
                }
                // Backspace sits at the end of the same row (wider); holding it repeats.
                if (index == 2) KeyIcon(Icons.AutoMirrored.Outlined.Backspace,
                    stringResource(R.string.pckb_key_backspace), weight = 1.5f, repeatable = true) { target.backspace() }
            }
        }
        // Bottom row: symbol toggle, then a compact [,] [space (wide)] [.], then Enter.
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Bottom-row weights are 1.5 + 1 + 5 + 1 + 1.5 = 10, so space takes about half the row
            // width before spacing.
            Key(label = if (symbols) "abc" else "?123", weight = 1.5f) { symbols = !symbols }
            Key(",", onClick = { type(",") })
            Key(" ", weight = 5f) { type(" ") }
            Key(".", onClick = { type(".") })
            KeyIcon(Icons.AutoMirrored.Outlined.KeyboardReturn, stringResource(R.string.pckb_key_enter),
                weight = 1.5f, repeatable = false) { target.enter() }
        }
    }
}

/**
 * Text keys are never shown as selected and never auto-repeat.
 */
@Composable
private fun RowScope.Key(label: String, weight: Float = 1f, onClick: () -> Unit) =
    KeyBox(weight, selected = false, onClick, repeatable = false) { fg -> Text(label, color = fg, fontSize = 22.sp, maxLines = 1) }

/**
 * The label becomes the icon's content description, because the icon shows no text.
 */
@Composable
private fun RowScope.KeyIcon(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    weight: Float = 1f,
    repeatable: Boolean = false,
    onClick: () -> Unit,
) = KeyBox(weight, selected, onClick, repeatable) { fg -> Icon(icon, contentDescription = label, tint = fg) }

/**
 * A laser-pointable key button: scales up on hover (via [rememberXrPointed]) and presses in
 * on click with a quick tween. [repeatable] keys auto-repeat while held (backspace).
 */
@Composable
private fun RowScope.KeyBox(
    weight: Float,
    selected: Boolean,
    onClick: () -> Unit,
    repeatable: Boolean = false,
    content: @Composable (contentColor: Color) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // One source is shared by clickable and collectIsPressedAsState, so the tap and the press
    // visuals and repeat timer see the same press.
    val interaction = remember { MutableInteractionSource() }
    val (pointedModifier, pointed) = rememberXrPointed()
    val hovered = pointed.value
    val pressed by interaction.collectIsPressedAsState()
    // The repeat loop keeps running across recompositions, so it reads the latest onClick through
    // this instead of the lambda it captured at launch.
    val currentOnClick by rememberUpdatedState(onClick)
    var repeated by remember { mutableStateOf(false) }
    if (repeatable) {
        // After an initial hold delay, repeat the action until release; the click fired on
        // release is then swallowed.
        LaunchedEffect(pressed) {
            // Releasing changes the effect key, which cancels the running loop; the relaunch with
            // pressed false exits here, and repeated keeps its value for the release click.
            if (!pressed) return@LaunchedEffect
            // Reset at press start so a tap shorter than 450 ms still reaches clickable as a
            // normal click.
            repeated = false
            delay(450)
            // Set before the first repeat. For example, a 600 ms hold fires at 450, 500 and 550
            // ms, and the release click is then swallowed.
            repeated = true
            while (true) {
                currentOnClick()
                delay(50)
            }
        }
    }
    // Order sets priority: pressed beats selected, which beats hovered.
    val container = when {
        pressed -> cs.primary
        selected -> cs.primary.copy(alpha = 0.8f)
        hovered -> cs.onSurface.copy(alpha = 0.22f).compositeOver(cs.surfaceVariant)
        else -> cs.surfaceVariant
    }
    // A press snaps in over 40 ms, while release and hover changes ease over 140 ms.
    val bg by animateColorAsState(container, animationSpec = tween(if (pressed) 40 else 140), label = "keyFill")
    val scale by animateFloatAsState(
        targetValue = when { pressed -> 0.9f; hovered -> 1.05f; else -> 1f },
        animationSpec = tween(if (pressed) 40 else 140), label = "keyScale",
    )
    // Example: a key 100 px wide and 50 px tall at scale 1.05 gets scaleX 1 + 0.05 × 50 / 100 =
    // 1.025, so both sides grow by 2.5 px.
    Box(
        Modifier.weight(weight).fillMaxHeight()
            .then(pointedModifier)
            // Grow the width by the same absolute amount as the height so wide keys don't grow more.
            .graphicsLayer { scaleX = 1f + (scale - 1f) * size.height / size.width; scaleY = scale }
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .border(if (hovered) 2.dp else 0.dp, if (hovered) cs.primary else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {
                    if (repeated) {
                        // Consumes the flag so the next plain tap fires normally.
                        repeated = false
                    } else {
                        // For non-repeatable keys, repeated is never set, so every click lands
                        // here.
                        onClick()
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Foreground uses onPrimary whenever the fill is primary-based; hover keeps onSurface over
        // the tinted fill.
        content(if (pressed || selected) cs.onPrimary else cs.onSurface)
    }
}
