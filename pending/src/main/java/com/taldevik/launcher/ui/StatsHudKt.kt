package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Monospace digits all have the same width, so changing values don't shift their neighbours.
 */
private val Mono: GenericFontFamily = FontFamily.Monospace

@Composable
private fun Rows(
    lines: List<Pair<Pair<String, Color>, AnnotatedString>>,
    size: TextUnit,
    labelWidth: Dp,
    rowGap: Dp,
) {
    // spacedBy puts rowGap only between rows, not above the first or below the last. An empty list
    // draws nothing.
    Column(verticalArrangement = Arrangement.spacedBy(rowGap)) {
        for ((lbl, value) in lines) {
            val (label, tint) = lbl
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One line with no wrapping keeps every row one line tall. A label longer than
                // labelWidth is cut off rather than pushing its value right.
                Text(
                    text = label,
                    modifier = Modifier.width(labelWidth),   // values start at one x, everywhere
                    color = tint,
                    fontSize = size,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Mono,
                    maxLines = 1,
                    softWrap = false,
                )
                Line(value, size)
            }
        }
    }
}

/** Builds one tinted label / value entry for [Rows]. */
private fun row(label: String, tint: Color, value: AnnotatedString) = (label to tint) to value

@Composable
private fun RowScope.Tile(
    label: String,
    color: Color,
    value: AnnotatedString,
    sub: String,
    glow: Color? = null,            // tinted value shadow
) {
    // weight(1f) splits the row's width equally among all tiles. fillMaxHeight makes every tile as
    // tall as the row.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(9.dp))
            .background(HudInk.Tile)
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Small(label, 12.sp, color)
        // Offset.Zero centres the blurred shadow behind the digits, so it reads as a glow.
        // copy(alpha = .85f) replaces whatever alpha glow had. A null glow falls back to
        // TextStyle.Default, with no shadow.
        Text(
            text = value,
            color = HudInk.Value,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Mono,
            maxLines = 1,
            softWrap = false,
            style = if (glow != null)
                TextStyle(
                    shadow = Shadow(
                        color = glow.copy(alpha = .85f),
                        offset = Offset.Zero,
                        blurRadius = 16f,
                    )
                )
            else TextStyle.Default,
        )
        Small(sub)
    }
}
