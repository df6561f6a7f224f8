package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Circular gauge: a faint full track, plus a glowing progress arc from the top when progress is known.
@Composable private fun Ring(d: Dp, progress: Float?, color: Color, value: String, label: String?, content: @Composable () -> Unit) {
  Column(horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(d), contentAlignment = Alignment.Center) {
      Canvas(Modifier.fillMaxSize()) {
        val sw = size.minDimension * 0.085f
        // Inset by one full stroke width: the 1.9× glow stroke reaches 0.95 sw past the arc path
        // and still fits in the box.
        val tl = Offset(sw, sw)
        val s = Size(size.width - sw * 2, size.height - sw * 2)
        drawArc(Color.White.copy(alpha = 0.08f), 0f, 360f, false, tl, s, style = Stroke(sw))
        if (progress != null) {
          // Progress is clamped to 0..1, so 0.5 gives a 180° sweep, but never less than 1°, so
          // zero still shows a rounded dot.
          val sweep = (progress.coerceIn(0f, 1f) * 360f).coerceAtLeast(1f)
          // The wide faint arc is drawn first so the solid arc sits on top of it.
          drawArc(color.copy(alpha = 0.25f), -90f, sweep, false, tl, s, style = Stroke(sw * 1.9f, cap = StrokeCap.Round))
          drawArc(color, -90f, sweep, false, tl, s, style = Stroke(sw, cap = StrokeCap.Round))
        }
      }
      content()
    }
    Small(value, 13.sp, color = color)
    if (label != null) Small(label, 11.5.sp)
  }
}

@Composable private fun ColumnScope.BigFps(data: HudData, color: Color) {
  Big(formatOneDecimal(data.fps), label = "fps", size = 104.sp, color = color, bold = true,
      modifier = Modifier.offset(x = (-4).dp))
  Line(lowsText(data, 16.sp, color), 16.sp, Modifier.padding(top = 10.dp))
  // The weighted spacer pushes the graph and footer to the bottom.
  Spacer(Modifier.weight(1f))
  FrameGraph(data, color, 72.dp)
  // An empty engine is dropped so the line never starts with a separator.
  Small(
    listOfNotNull(data.engine.ifEmpty { null }, data.title, data.played).joinToString(" · "),
    modifier = Modifier.padding(top = 8.dp)
  )
}
