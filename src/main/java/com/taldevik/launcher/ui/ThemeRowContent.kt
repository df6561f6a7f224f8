/*
 * Shows the current theme's label as a chip that toggles an anchored menu of theme options. Open
 * state lives in the shared MenuHost as the "theme" key, so opening this menu replaces any other
 * key held in host.open.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Appearance theme picker. */
internal class ThemeRowContent(
    private val state: FrontEndState,
    private val host: MenuHost,
    private val actions: FrontEndActions,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box {
            val themeLabel = stringResource(Themes.byId(state.theme).label)
            val themeOpen = host.open == "theme"
            // Tapping the chip opens the theme menu, or closes it when already open.
            val toggleMenu = remember(host) {
                { host.open = if (host.open == "theme") null else "theme" }
            }
            ValueChip(themeLabel, themeOpen, onClick = toggleMenu)
            val menuOpen = host.open == "theme"
            // Clears host.open only while it still equals "theme", so a dismiss never closes
            // another menu opened in the meantime.
            val closeMenu = remember(host) {
                { if (host.open == "theme") host.open = null }
            }
            AnchoredMenu(
                menuOpen,
                closeMenu,
                stringResource(R.string.setup_theme),
            ) {
                ThemeOptions(state, actions, host)
            }
        }
    }
}
