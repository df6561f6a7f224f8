/*
 * Shows one padded line of secondary-colored text inside a column. The string resource confirms on
 * or off according to the flag captured at construction.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

internal class SettingsGroupStatus(
    private val desiredEnabled: Boolean) {
    @Composable
    operator fun ColumnScope.invoke() {
        // True picks the confirmed-on string and false the confirmed-off one. The flag cannot
        // change, so each instance always shows the same text.
        val label = if (desiredEnabled) R.string.wadb_confirmed_on else R.string.wadb_confirmed_off
        Text(
            stringResource(label),
            modifier = Modifier.padding(14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
