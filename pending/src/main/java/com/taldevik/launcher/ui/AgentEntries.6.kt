package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the non-blank lines of a todo text as a column of rows, each with a
// status marker ("[x]" done, "[~]" in progress) and the text after the marker.
@Composable
private fun AgentTodos(s: String) {
    val p = LocalPalette.current
    Column(
        Modifier.widthIn(max = 560.dp).padding(horizontal = 4.dp).clip(Shape12)
            .background(p.surfaceVariant).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Blank lines produce no row. A line with any other start is treated as not yet begun and
        // gets the neutral marker.
        s.lines().filter { it.isNotBlank() }.forEach { line ->
            val done = line.startsWith("[x]")
            val doing = line.startsWith("[~]")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The marker colour is good for done, primary for in progress, and line otherwise.
                Box(
                    Modifier.size(14.dp).clip(Shape12)
                        .background(if (done) p.good else if (doing) p.primary else p.line)
                )
                // Drops the three-character marker and the one space after it, so "[x] ship build"
                // shows "ship build".
                Text(
                    line.drop(4), Modifier.padding(start = 8.dp),
                    color = if (done) p.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = if (doing) FontWeight.SemiBold else null
                )
            }
        }
    }
}
