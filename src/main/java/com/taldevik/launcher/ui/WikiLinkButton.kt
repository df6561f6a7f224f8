package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.session.GameLinks

/** The open button for one wiki link, tagged by the link's kind. */
@Composable
fun WikiLinkButton(
    open: String,
    link: GameLinks.Link,
    onOpen: (String) -> Unit,
) {
    // The tag lowercases the kind's name, so links sharing a kind share a tag; clicks pass only
    // the URL.
    SecondaryButton(
        label = open,
        compact = true,
        modifier = Modifier.testTag("guides-link-${link.kind.name.lowercase()}"),
        onClick = { onOpen(link.url) },
    )
}
