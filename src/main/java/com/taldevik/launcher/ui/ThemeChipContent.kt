/*
 * Shows the current theme's label as a chip with an anchored theme menu beneath it. The open state
 * lives in the shared MenuHost under the key "theme", so setting any other key closes this menu.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

// 主题选择：当前主题 chip + 锚定的下拉菜单。
internal class ThemeChipContent(
    private val state: FrontEndState,
    private val host: MenuHost,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        Box(Modifier) {
            // Clicking the chip toggles the menu: it closes an open theme menu, and otherwise the
            // theme key replaces whatever menu was open.
            ValueChip(
                text = stringResource(Themes.byId(state.theme).label),
                open = (host.open == "theme"),
                onClick = { host.open = if ((host.open == "theme")) null else "theme" },
            )
            // Dismiss clears the host only if it still holds "theme", so a late dismiss cannot
            // close a different menu opened in the meantime.
            AnchoredMenu(
                expanded = (host.open == "theme"),
                onDismiss = { if ((host.open == "theme")) host.open = null },
                title = stringResource(R.string.setup_theme),
                content = { firstItemFocus -> ThemeMenuContent(state, actions, host)(this, firstItemFocus) },
            )
        }
    }
}
