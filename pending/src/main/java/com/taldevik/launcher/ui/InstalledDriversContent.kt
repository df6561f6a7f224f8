/*
 * Draws one InstalledRow per driver and wires up focus. The row whose id matches selected, or the
 * first row if none matches, gets selectedFocus, and the first row's up navigation goes to
 * refreshFocus. A tap reports the row id through onSelect, while a long press only writes the row
 * into the shared confirm state for whoever reads it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

// Content of the installed-drivers settings group
internal class InstalledDriversContent(
  private val rows: List<DriverRow>,
  private val selected: String,
  private val onSelect: (String) -> Unit,
  private val selectedFocus: FocusRequester,
  private val confirm: MutableState<DriverRow>,
  private val refreshFocus: FocusRequester,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // Falls back to the first row when the selected id is not listed
    val selRow = rows.firstOrNull { it.id == selected } ?: rows.firstOrNull()
    // An empty list draws nothing and leaves selRow null. With rows a, b, c and selected "x", row
    // a gets selectedFocus but no row shows as selected. With selected "b", row b holds the focus
    // while row a keeps up=refreshFocus.
    rows.forEachIndexed { i, r ->
      InstalledRow(
        row = r,
        selected = r.id == selected,
        onSelect = { onSelect(r.id) },
        onLongPress = { confirm.value = r },
        modifier = (if (r == selRow) Modifier.focusRequester(selectedFocus) else Modifier)
          .then(
            if (i == 0) Modifier.focusProperties { up = refreshFocus } else Modifier,
          ),
      )
    }
  }
}
