/*
 * Shows one pending tool approval as a card with a title, the tool's name, its detail, and Deny
 * and Allow buttons. Each button passes the user's choice to AgentHost.answer together with this
 * approval.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost

/** A tool the running turn asks to use: its name and input, with Allow and Deny. */
@Composable
internal fun AgentApprovalCard(approval: AgentHost.Approval) {
    // The context is read during composition so the click lambdas can pass it to AgentHost.answer.
    val context = LocalContext.current
    // The "agent-approval" test tag lets UI tests find the card.
    Card(Modifier.fillMaxWidth().padding(top = 6.dp).testTag("agent-approval")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.agent_approval_title), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            Text(approval.tool, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(approval.detail, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // With Arrangement.End both buttons sit at the right edge, Deny first and Allow
                // last. Deny answers false and Allow answers true.
                TextButton(onClick = { AgentHost.answer(context, approval, false) }) {
                    Text(stringResource(R.string.agent_approval_deny))
                }
                TextButton(onClick = { AgentHost.answer(context, approval, true) }) {
                    Text(stringResource(R.string.agent_approval_allow))
                }
            }
        }
    }
}
