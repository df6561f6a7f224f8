package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.hud.HudMetrics

// Large clock with the frame rate and, when known, the battery level below it.
// With [hud] set, fixed colors are used instead of the palette ones.
@Composable
private fun ColumnScope.Night(data: HudData, hud: Boolean) {
    val clockColor = if (hud) Color(0xFF6F7A87) else HudInk.value
    val accent = if (hud) Color(0xFF4D7FA8) else LocalPalette.current.primary
    val modeLabel = "fps"
    // Fills the parent column's remaining height and centers within it.
    Column(
        Modifier.weight(1f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // One unwrapped line stops a long clock from breaking across rows at this size.
        Text(
            data.clock, color = clockColor, fontSize = 88.sp, fontWeight = FontWeight.Light,
            softWrap = false, maxLines = 1
        )
        val b = AnnotatedString.Builder()
        b.num(formatOneDecimal(data.fps), modeLabel, 30.sp, accent)
        // Any null along device, battery or percent drops the whole battery segment, separator
        // included.
        val batPct = data.device?.battery?.percent
        if (batPct != null) {
            // The separator is added only with a battery value, so a lone frame rate never ends in
            // a dot.
            b.withStyle(SpanStyle(color = HudInk.sep)) { append(" · ") }
            b.num("$batPct", "%", 30.sp, if (hud) Color(0xFF6B5A44) else StatsColors.bat)
        }
        Line(b.toAnnotatedString(), 30.sp, Modifier.padding(top = 14.dp))
    }
}
