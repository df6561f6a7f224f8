package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One value of a deck control's choice: its [value] key, its [label], and the choices it offers. */
class DeckEnum(val value: String, val label: String = value, val options: List<DeckEnum> = emptyList()) {
    /** The current [value] among [options]. */
    constructor(value: String, options: List<DeckEnum>) : this(value, value, options)
}

/** What a deck control is beyond a plain action. */
sealed class DeckKind {
    /** A pick of one of [choice]'s options, [DeckEnum.value] being the current one. */
    class SELECT(val choice: DeckEnum) : DeckKind()
}

/**
 * A control row of a step-out panel: [icon] and [name]; a [DeckKind.SELECT] shows its options,
 * each reporting its key to [onAction]; otherwise a tap reports null, with a check while
 * [checked].
 */
class DeckControl(
    private val name: String,
    private val icon: ImageVector,
    private val kind: DeckKind? = null,
    private val checked: Boolean? = null,
    private val modifier: Modifier = Modifier,
    private val onAction: (String?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        val colors = MaterialTheme.colorScheme
        when (kind) {
            is DeckKind.SELECT -> Column(
                modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(icon, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
                    Text(name, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                }
                kind.choice.options.forEach { option ->
                    StepChoice(
                        option.label,
                        Modifier.testTag("deck-${option.value}"),
                        selected = option.value == kind.choice.value,
                    ) { onAction(option.value) }
                }
            }
            null -> ListRow(selected = checked == true, compact = true, modifier = modifier, onClick = { onAction(null) }) {
                Icon(icon, null, Modifier.size(16.dp), tint = colors.onSurfaceVariant)
                Text(
                    name, color = colors.onBackground, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                if (checked == true) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = colors.primary)
            }
        }
    }
}

/** Hosts a deck control in a step-out panel, where the controller drives it. */
@Composable
fun PriorityOnController(content: @Composable () -> Unit) {
    content()
}

/** The play page's icons for its library filters. */
object PlayPage {
    fun filterIcon(filter: String): ImageVector = when (filter) {
        "owned" -> Icons.Filled.Storefront
        "gamepass" -> Icons.Filled.SportsEsports
        "cloud" -> Icons.Filled.Cloud
        else -> Icons.Filled.GridView
    }
}

/** Draws the content at [fontScale] of its size, from its start edge. */
fun Modifier.adjustFontScale(fontScale: Float): Modifier = graphicsLayer {
    scaleX = fontScale
    scaleY = fontScale
    transformOrigin = TransformOrigin(0f, 0.5f)
}
