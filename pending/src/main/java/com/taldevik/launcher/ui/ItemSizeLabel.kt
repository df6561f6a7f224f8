package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * KURZBESCHREIBUNG:
 *   Die Größenzahl einer Zeile als eigenes Composable — mit Mindestbreite
 *   der Spalte (schmal: freie Breite).
 * PARAMETER: bytes → belegter Speicher in Byte.
 *   colors → das ColorScheme.
 *   narrow → true = schmaler Bildschirm → freie Breite statt Mindestbreite.
 * RÜCKGABE: die Größen-Zahl.
 */
class ItemSizeLabel(
  private val bytes: Long,
  private val colors: ColorScheme,
  private val narrow: Boolean,
) {
  /**
   * Zero bytes still goes through gb; only negative values get the ellipsis.
   */
  @Composable
  fun Label() {
      /* Negative Größe: Auslassungszeichen statt Zahl. */
    val s = if(bytes < 0)  "…" else gb(bytes)
    // Outside narrow mode, the 70 dp minimum keeps sizes of different lengths lined up as a
    // column. Narrow mode drops it so the label takes only its own width.
    Text(
      text = s,
      modifier = if (narrow) Modifier
      else Modifier.widthIn(min = 70.dp),
      color = colors.onBackground,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
