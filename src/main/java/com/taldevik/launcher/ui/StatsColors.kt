/*
 * Shared palette of fixed ARGB colors for the stats screens, one named color per metric, warning
 * state or badge.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

object StatsColors {
    val cpu = Color(0xFF58A6FF)
    val gpu = Color(0xFF5EE08A)
    val ram = Color(0xFFFF7BC0)
    val bat = Color(0xFFFFAB5E)
    val throttle = Color(0xFF14A39A)
    val brake = Color(0xFFE5484D)
    val speed = Color(0xFF2E8FD6)
    val warn = Color(0xFFF2C94C)
    val shiftGreen = Color(0xFF2FB36A)
    val badge = Color(0xFF0B0D10)
}
