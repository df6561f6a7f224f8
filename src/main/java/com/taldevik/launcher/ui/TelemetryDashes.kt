/*
 * Composables and helpers that turn live game telemetry into on-screen panels. RaceDashView shows
 * speed, unit and gear, and rpm on top, then switches its lower part by StatsDash among a trace
 * chart, a throttle, brake and fuel grid, and a lap grid. FlightDash looks values up by label from
 * a list of pairs, ShipDash shows an Elite status, and StatsStripView wraps a strip of data.
 * Readings are nullable throughout: speed shows "--" without a value, and grid entries built with
 * listOfNotNull or mapNotNull are left out when missing. TraceData's sample lists are scaled by
 * TraceChart to the canvas.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GameStatusFiles
import com.taldevik.launcher.session.SpeedUnit
import com.taldevik.launcher.session.StatsDash
import com.taldevik.launcher.session.StatsStrip
import com.taldevik.launcher.session.Telemetry

/** The live race-dash traces, oldest sample first: throttle and brake (0..1) and speed in km/h. */
class TraceData(val throttle: List<Float>, val brake: List<Float>, val speedKmh: List<Float>)

/** Speed in [unit], rounded; "--" without a reading. */
internal fun speedText(t: Telemetry, unit: SpeedUnit): String =
    t.speedKmh?.let { "%.0f".format(it * unit.perKmh) } ?: "--"

/** The unit label and, when known, the gear: "km/h · 4". */
internal fun unitAndGear(t: Telemetry, unit: SpeedUnit): String =
    listOfNotNull(unit.label.ifEmpty { null }, t.gear).joinToString(" · ")

/**
 * The race dashboard [dash] (already resolved from AUTO) for the latest packet [t]; [trace] feeds
 * the trace view. Tapping calls [onTap], which moves on to the next dashboard.
 */
@Composable
fun RaceDashView(dash: StatsDash, t: Telemetry, trace: TraceData, unit: SpeedUnit, onTap: () -> Unit) {
    val palette = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .clickable(onClick = onTap)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // speedText multiplies km/h by the unit's factor and rounds with "%.0f", e.g. with a
        // factor of 1, 87.6 prints "88"; the GLANCE dash uses a smaller figure.
        Text(speedText(t, unit), color = palette.primary, fontSize = if (dash == StatsDash.GLANCE) 40.sp else 64.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // unitAndGear drops an empty unit label and a null gear, so it yields "km/h · 4", just
        // "km/h", or an empty line.
        Text(unitAndGear(t, unit), color = scheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // The rpm line appears only with a reading; "%,.0f" groups thousands, e.g. "7,250 / 8,000
        // rpm", or "7,250 rpm" without a maximum.
        t.rpm?.let { rpm ->
            val max = t.maxRpm
            Text(
                if (max != null) "%,.0f / %,.0f rpm".format(rpm, max) else "%,.0f rpm".format(rpm),
                color = scheme.onSurfaceVariant, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
            )
        }
        // Only TRACE and DIALS are named; every other dash, GLANCE included, falls to the lap
        // grid.
        when (dash) {
            StatsDash.TRACE -> TraceChart(trace, palette.primary)
            // Throttle and brake come as 0..1 and are scaled by 100, e.g. 0.73 shows "73%", while
            // fuelPct is already a percent and printed as is.
            StatsDash.DIALS -> ValueGrid(
                listOfNotNull(
                    t.throttle?.let { stringResource(R.string.telemetry_dash_throttle) to "%.0f%%".format(it * 100) },
                    t.brake?.let { stringResource(R.string.telemetry_dash_brake) to "%.0f%%".format(it * 100) },
                    t.fuelPct?.let { stringResource(R.string.telemetry_dash_fuel) to "%.0f%%".format(it) },
                ),
            )
            else -> ValueGrid(
                listOfNotNull(
                    t.lap?.let { lap -> stringResource(R.string.telemetry_dash_lap) to (t.totalLaps?.let { stringResource(R.string.telemetry_dash_count, lap, it) } ?: "$lap") },
                    t.position?.let { stringResource(R.string.telemetry_dash_position) to "$it" },
                    t.lapTimeSec?.let { stringResource(R.string.telemetry_dash_lap_time) to lapTime(it) },
                    t.lastLapTimeSec?.let { stringResource(R.string.telemetry_dash_last_lap) to lapTime(it) },
                    t.bestLapTimeSec?.let { stringResource(R.string.telemetry_dash_best_lap) to lapTime(it) },
                    t.fuelPct?.let { stringResource(R.string.telemetry_dash_fuel) to "%.0f%%".format(it) },
                ),
            )
        }
    }
}

/** Throttle (green) and brake (red) traces, 0..1, across the chart's width. */
@Composable
private fun TraceChart(trace: TraceData, accent: Color) {
    Canvas(Modifier.fillMaxWidth().height(80.dp)) {
        fun line(values: List<Float>, color: Color, top: Float) {
            // Fewer than two samples draw nothing, which also keeps the step below from dividing
            // by zero.
            if (values.size < 2) return
            // Points are spread evenly edge to edge: a 300px width with 4 samples gives a step of
            // 100, placing them at 0, 100, 200 and 300.
            val step = size.width / (values.size - 1)
            for (i in 1 until values.size) {
                // Y is inverted so 1 sits at the top and 0 at the bottom; coerceIn clamps
                // out-of-range samples to the chart.
                drawLine(
                    color,
                    Offset((i - 1) * step, size.height * (1f - values[i - 1].coerceIn(0f, 1f) * top)),
                    Offset(i * step, size.height * (1f - values[i].coerceIn(0f, 1f) * top)),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
        // Drawn in order throttle, brake, speed, so later lines paint over earlier ones where they
        // cross.
        line(trace.throttle, Color(0xFF66BB6A), 1f)
        line(trace.brake, Color(0xFFEF5350), 1f)
        // Speed is drawn against the trace's own top speed.
        val top = trace.speedKmh.maxOrNull()?.takeIf { it > 0f }
        if (top != null) line(trace.speedKmh.map { it / top }, accent, 1f)
    }
}

/** War Thunder's flight readout: IAS and altitude large, throttle, G load and fuel below. */
@Composable
fun FlightDash(rows: List<Pair<String, String>>) {
    val palette = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    // The first pair whose label matches wins; a missing label gives null and its text is skipped.
    fun value(label: String) = rows.firstOrNull { it.first == label }?.second
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // IAS and altitude get large text only when present; the grid below holds throttle, G and
        // fuel, leaving out any that are missing.
        value(FlightLabels.IAS)?.let {
            Text(it, color = palette.primary, fontSize = 56.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(FlightLabels.IAS, color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        value(FlightLabels.ALTITUDE)?.let {
            Text(it, color = scheme.onBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(FlightLabels.ALTITUDE, color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        ValueGrid(
            listOf(FlightLabels.THROTTLE, FlightLabels.G, FlightLabels.FUEL)
                .mapNotNull { label -> value(label)?.let { label to it } },
        )
    }
}

/** Elite Dangerous: the power distributor's pips and the main tank, above the other readouts. */
@Composable
fun ShipDash(elite: GameStatusFiles.Elite) {
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.bottom_telemetry_elite), color = palette.signal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The status file counts pips in halves: 4 is two full pips.
        elite.pips?.takeIf { it.size == 3 }?.let { (sys, eng, wep) ->
            Text(
                stringResource(R.string.telemetry_dash_pips, "%.1f".format(sys / 2f), "%.1f".format(eng / 2f), "%.1f".format(wep / 2f)),
                color = palette.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
        }
        // The remaining Elite readouts come from EliteTelemetryGrid below the pips.
        EliteTelemetryGrid(elite)
    }
}

/** The compact stats strip above the dashboards in [strip]'s layout; tapping calls [onClick]. */
@Composable
fun StatsStripView(strip: StatsStrip, data: StripData, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The LINE layout draws no card background and no padding; any other layout gets the surface
    // card with 8dp padding, while the content is always data.LineStrip().
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .then(if (strip == StatsStrip.LINE) Modifier else Modifier.background(palette.surface))
            .clickable(onClick = onClick)
            .padding(if (strip == StatsStrip.LINE) 0.dp else 8.dp),
    ) {
        data.LineStrip()
    }
}
