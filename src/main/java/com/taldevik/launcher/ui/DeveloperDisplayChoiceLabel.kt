package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text button content for one choice in [DeveloperDisplayChoiceDialog].
 */
private class DeveloperDisplayChoiceLabel(
    private val label: String
) {
    /**
     * Member extension operator, so an instance is callable as label() only inside a RowScope,
     * such as button content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(label)
    }
}
