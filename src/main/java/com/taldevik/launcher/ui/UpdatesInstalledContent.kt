/*
 * Renders the installed-build part of the Updates page: a label, the installed-build card, the
 * check row and the lab builds list. Every input is a constructor field, so invoke only lays out
 * the children in that order.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.lab.LabOverlay
import com.taldevik.launcher.update.AppUpdates

internal class UpdatesInstalledContent(
    private val frontEndState: FrontEndState,
    private val updatesState: UpdatesState,
    private val installed: AppUpdates.Installed,
    private val actions: UpdatesActions,
    private val agentReady: Boolean,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SectionLabel(stringResource(R.string.upd_installed_label))
        InstalledCard(frontEndState, updatesState, installed)
        CheckRow(updatesState, actions)
        // The third argument is a rebuild handler only when agentReady is true, otherwise null.
        // The handler first sends AgentHost a localized request naming the lab's label, then
        // starts FrontEndActivity with nav extra agent. SINGLE_TOP with REORDER_TO_FRONT reuses a
        // running instance instead of stacking a new one. The second argument is an empty lambda.
        LabBuilds(
            frontEndState.sessionRunning,
            {},
            if (agentReady) {
                { info: LabOverlay.Info ->
                    AgentHost.send(context,
                        context.getString(R.string.agent_rebuild_lab, info.label))
                    // Open the Agent tab.
                    context.startActivity(
                        Intent(context, FrontEndActivity::class.java)
                            .putExtra("taldevik.nav", "agent")
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    )
                }
            } else null,
        )
    }
}
