/*
 * Renders the testers section: a label with 22 dp top padding, then one toggle row for the build
 * watermark. The row shows state.buildWatermark and calls actions.onBuildWatermark when toggled.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

internal class UpdatesTestersContent(
    private val host: MenuHost,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SectionLabel(stringResource(R.string.upd_testers), topPadding = 22.dp)
        // The trailing lambda passes no value on, it only calls onBuildWatermark.
        ToggleRow(
            host,
            "build-watermark",
            stringResource(R.string.setup_build_watermark),
            stringResource(R.string.setup_build_watermark_hint),
            state.buildWatermark,
        ) { actions.onBuildWatermark() }
    }
}
