package com.taldevik.launcher.session.xr

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentHost
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.ui.AgentPage
import com.taldevik.launcher.ui.TaldeVikTheme

/** The session menu: the menu host's own content, with back and close. */
internal val XrPanelMenuContent: @Composable (State<List<Pair<Float, Float>>>) -> Unit = { cursor ->
    XrTheme {
        XrPanelChrome(
            cursor,
            listOf(
                XrPanelButton(stringResource(R.string.mode_back), Icons.AutoMirrored.Outlined.ArrowBack) {
                    XrPanels.menuHost?.get()?.xrMenuBack()
                },
                XrPanelButton(stringResource(R.string.common_close), Icons.Outlined.Close) { XrPanels.hideMenu() },
            ),
            showResizeGrip = true,
        ) {
            XrPanels.menuHost?.get()?.XrMenuContent()
        }
    }
}

/** The agent pet's head; a click on it (handled by [XrPanels]) opens the chat. */
internal val XrPanelHeadContent: @Composable (State<List<Pair<Float, Float>>>) -> Unit = { _ ->
    XrTheme {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.padding(12.dp))
        }
    }
}

/** The world keyboard for the focused field or the game. */
internal val XrPanelKeyboardContent: @Composable (State<List<Pair<Float, Float>>>) -> Unit = { cursor ->
    XrTheme {
        XrPanelChrome(
            cursor,
            listOf(XrPanelButton(stringResource(R.string.common_close), Icons.Outlined.Close) { XrPanels.hideKeyboard() }),
            showResizeGrip = false,
        ) {
            XrPanels.KeyboardContent()
        }
    }
}

/** The agent chat grown out of the pet; collapsing turns it back into the head. */
internal val XrPanelChatContent: @Composable (State<List<Pair<Float, Float>>>) -> Unit = { cursor ->
    XrTheme {
        XrPanelChrome(
            cursor,
            listOf(XrPanelButton(stringResource(R.string.common_close), XrCollapseIcon) { XrPanels.collapseChat() }),
            showResizeGrip = true,
        ) {
            AgentPage(Modifier.fillMaxSize(), visible = true, empty = AgentHost.entries.isEmpty(), inline = true)
        }
    }
}

@Composable
private fun XrTheme(content: @Composable () -> Unit) {
    TaldeVikTheme(scale = AppUiPrefs.scale(LocalContext.current), content = content)
}
