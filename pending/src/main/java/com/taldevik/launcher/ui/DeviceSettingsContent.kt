package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs

internal class DeviceSettingsContent(
    private val host: MenuHost,
    private val frontEndState: FrontEndState,
    private val actions: FrontEndActions,
    private val context: Context,
    private val hideHomeFromRecents: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.invoke() {
        ToggleRow(
            host, "home-screen",
            stringResource(R.string.setup_home),
            stringResource(
                if (frontEndState.homeScreenEnabled) R.string.setup_home_on else R.string.setup_home_off
            ),
            frontEndState.homeScreenEnabled,
            noticeBelow = true,
            onToggle = { actions.onHomeScreen(it) },
        )
        // Default home, hide-from-recents and home page are shown only while the home screen is
        // enabled.
        if (frontEndState.homeScreenEnabled) {
            ActionRow(
                stringResource(R.string.setup_default_home),
                frontEndState.defaultHomeLabel ?: stringResource(R.string.setup_choose_home),
                stringResource(R.string.setup_choose),
                actions.onHomeApp,
            )
            // This toggle reads the MutableState passed in, not frontEndState, so the change below
            // must update that state to show.
            ToggleRow(
                host, "hide-home-from-recents",
                stringResource(R.string.setup_hide_home_from_recents),
                stringResource(R.string.setup_hide_home_from_recents_hint),
                hideHomeFromRecents.value,
                onToggle = { checked ->
                    hideHomeFromRecentsChanged(context, hideHomeFromRecents, checked)
                },
            )
            // Each option becomes an (id, label) pair, and frontEndState.homePage is matched
            // against these ids.
            ChoiceRow(
                host, "home-page",
                stringResource(R.string.setup_home_page),
                stringResource(R.string.setup_home_page_hint),
                com.taldevik.launcher.core.AppUiPrefs.homePageOptions.map { (id, res) -> id to stringResource(res) },
                frontEndState.homePage,
                onPick = actions.onHomePage,
            )
        }
        // PageSwipe.on is set in memory first and then persisted, so the running app sees the
        // change before it is saved.
        ToggleRow(
            host, "page-swipe",
            stringResource(R.string.setup_page_swipe),
            stringResource(R.string.setup_page_swipe_hint),
            PageSwipe.on,
            noticeBelow = true,
            onToggle = {
                PageSwipe.on = it
                com.taldevik.launcher.core.AppUiPrefs.setPageSwipe(context, it)
            },
        )
    }

    /**
     * Updates the local state first so the toggle reflects the choice at once, then stores it.
     */
    private fun hideHomeFromRecentsChanged(context: Context, state: MutableState<Boolean>, checked: Boolean) {
        state.value = checked
        AppUiPrefs.setHideHomeFromRecents(context, checked)
    }
}
