/*
 * Shows a full-width secondary button that passes the given link's URL to onOpen when clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.session.GameLinks

@Composable
internal fun MapGenieButton(
    open: String,
    link: GameLinks.Link,
    onOpen: (String) -> Unit,
) {
    // The test tag lets UI tests find this button.
    SecondaryButton(
        label = open,
        fillWidth = true,
        modifier = Modifier.testTag("guides-maps-mapgenie"),
        onClick = { onOpen(link.url) },
    )
}
