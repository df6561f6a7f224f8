/*
 * Adds focus and hover highlighting, accessibility state and game-controller confirm handling to
 * clickable rows and text buttons. focusRow reads focus and hover from one interaction source and
 * clips, tints and borders the row while it is active. It reports the checked value to
 * accessibility and sends both taps and controller confirm to the same onClick. PadTextButton
 * gives a Material TextButton that same controller confirm path.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.focusRow(
  shape: Shape = RoundedCornerShape(10.dp),
  role: Role = Role.Button,
  enabled: Boolean = true,
  checked: Boolean? = null,
  onClick: () -> Unit
): Modifier {
  // One remembered source is handed to both hoverable and clickable, so it reports hover and focus
  // together and keeps its state across recompositions.
  val source = remember { MutableInteractionSource() }
  val focused = source.collectIsFocusedAsState().value
  val hovered = source.collectIsHoveredAsState().value
  // A disabled row never highlights, even while it holds focus or is hovered.
  val active = (focused || hovered) && enabled
  return this
    .clip(shape)
    .background(if (active) Color.White.copy(alpha = .07f) else Color.Transparent)
    .glideBorder(active, shape, LocalPalette.current.signal)
    .semantics(mergeDescendants = true) {
      // A null checked adds no state at all; radio buttons report it as selected, and every other
      // role reports it as an on or off toggle.
      checked?.let {
        if (role == Role.RadioButton) selected = it
        else toggleableState = if (it) ToggleableState.On else ToggleableState.Off
      }
    }
    .hoverable(source)
    .clickable(
      interactionSource = source,
      indication = LocalIndication.current,
      enabled = enabled,
      role = role,
      onClick = onClick
    )
    .controllerConfirm(enabled = enabled, onConfirm = onClick)
}

@Composable
fun PadTextButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable RowScope.() -> Unit
) {
  // The same enabled flag and onClick drive both the button and controllerConfirm, so a disabled
  // button ignores the controller as well.
  TextButton(
    onClick = onClick,
    modifier = modifier.controllerConfirm(enabled, onClick),
    enabled = enabled,
    content = content
  )
}
