package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * A scrollable box of the lines in [diff.lines]. Lines starting with '+' are tinted
 * with palette.good and lines starting with '-' with colorScheme.error, each on a
 * faint background of its tint; all other lines use palette.onSurfaceVariant.
 */
@Composable
private fun DiffBox(diff: Diff) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The order matters: clip comes before background so the surface gets rounded corners, and
    // verticalScroll comes after heightIn so content taller than 360dp scrolls inside the cap.
    // Padding after the scroll sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .clip(Shape12)
            .background(colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
    ) {
        // Every line must hold at least one character, because its first character is read as the
        // marker and the rest is cut after it.
        diff.lines.forEach { line ->
            val tint = when (line[0]) {
                '+' -> palette.good
                '-' -> colorScheme.error
                else -> null
            }
            // Each row fills the width so its tint band spans the whole box, not just the text.
            Text(
                // Marker character, a space, then the rest of the line.
                text = "${line[0]} " + line.substring(1),
                color = tint ?: palette.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tint?.copy(alpha = 0.12f) ?: androidx.compose.ui.graphics.Color.Transparent)
                    .padding(horizontal = 10.dp),
            )
        }
    }
}

/**
 * A labelled block of code: a muted caption with a copy button, then a selectable,
 * monospace, scrollable box.
 */
@Composable
private fun CodeBox(label: String, text: String, color: androidx.compose.ui.graphics.Color) {
    val palette = LocalPalette.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the label take the spare width, which pushes the copy button to the
            // row's end.
            Text(
                text = label,
                color = palette.onSurfaceVariant,
                fontSize = 11.sp,
                letterSpacing = 1.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(bottom = 3.dp),
            )
            CopyButton(text, stringResource(R.string.agent_copy))
        }
        SelectionContainer {
            // Padding here follows verticalScroll, so it scrolls with the text.
            Text(
                text = text,
                color = color,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .clip(Shape12)
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
            )
        }
    }
}
