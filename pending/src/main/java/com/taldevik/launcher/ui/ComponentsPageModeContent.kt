package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentUpdater
import com.taldevik.launcher.session.ComponentsManager

// Auto/manual mode picker, shown only for components that support modes.
@Composable
private fun ModeContent(
    k: String, moded: (String) -> Boolean, automatic: (String) -> Boolean,
    single: Boolean, firstRow: FocusRequester,
    onCompMode: (String, String) -> Unit,
    compAuto: Map<String, List<ComponentUpdater.Status>>,
    compAutoChecking: Boolean,
) {
    // Components without modes emit nothing, not even the heading or bottom padding.
    if (!moded(k)) return
    Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PanelHeading(stringResource(R.string.comp_mode_title))
        // The first value of each triple is the mode string passed to onCompMode.
        val opts = listOf(
            Triple("auto", R.string.common_auto, R.string.comp_mode_auto_detail),
            Triple("manual", R.string.drivers_manual, R.string.comp_mode_manual_detail),
        )
        ModeChoices(
            opts = opts, selected = if (automatic(k)) "auto" else "manual", single = single,
            first = firstRow, onSelect = { onCompMode(k, it) })
        // The status body shows only in automatic mode, using the same check as the selection.
        if (automatic(k)) {
            // Falls back to the raw key when LABEL has no entry; missing statuses become an empty
            // list.
            AutoComponentBody(
                name = ComponentsManager.LABEL[k] ?: k,
                statuses = compAuto[k].orEmpty(), checking = compAutoChecking)
        }
    }
}
