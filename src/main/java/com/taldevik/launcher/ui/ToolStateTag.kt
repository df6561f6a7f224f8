package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.storage.ToolState
import com.taldevik.launcher.storage.ToolUsage

/*
 * KURZBESCHREIBUNG:
 *   Die Zustands-Pille (In Gebrauch/Nötig/Nicht genutzt).
 * PARAMETER: t → das Tool; pal/colors → Palette und ColorScheme für die Pillenfarben.
 * RÜCKGABE: die Pille als EIGENE Composable-Klasse.
 */
class ToolStateTag(
  private val t: ToolUsage,
  private val pal: Palette,
  private val colors: ColorScheme,
) {
   @Composable
     fun Content() {
         val state = t.state
        when (state){
          // A default tool always shows the default label, whatever its game count. Otherwise
          // t.games picks the plural form and is also the number shown, e.g. 3 gives the plural
          // text with 3.
          ToolState.IN_USE -> {val label = if (t.isDefault) stringResource(R.string.storage_tag_default)
          else pluralStringResource(R.plurals.storage_tag_games, t.games, t.games)
             Pill(label, pal.signal)
            }

          ToolState.REQUIRED -> Pill(stringResource(R.string.storage_tag_required), colors.onSurfaceVariant)
          ToolState.UNUSED -> Pill(stringResource(R.string.storage_tag_not_used), attentionAmber)
       }
    }

}

/** A small rounded tag: [text] in [color] over a faint wash of it. */
@Composable
internal fun Pill(text: String, color: androidx.compose.ui.graphics.Color) {
  androidx.compose.material3.Text(
    text,
    androidx.compose.ui.Modifier
      .clip(androidx.compose.foundation.shape.RoundedCornerShape(99.dp))
      .background(color.copy(alpha = 0.14f))
      .padding(horizontal = 8.dp, vertical = 2.dp),
    color = color,
    fontSize = 11.sp,
    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    maxLines = 1,
  )
}
