/*
 * Composable that shows a process's argument string as small monospace text, padded from above.
 * How many lines it shows follows a shared open flag, and text past the limit ends in an ellipsis.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.agent.AgentProcesses

internal class AgentProcessArgs(
    private val proc: AgentProcesses.Proc,
    private val pal: Palette,
    private val open: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = proc.args,
            modifier = Modifier.padding(top = 4.dp),
            color = pal.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (!open.value) {
                1
            } else {
                40
            },
        )
    }
}
