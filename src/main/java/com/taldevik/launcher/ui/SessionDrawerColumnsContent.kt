/*
 * Holds the inputs for one drawer page and, in Content, wraps SessionDrawerPageContent in
 * DrawerColumns. The page content object is built again on each composition and its Content is
 * called at once, so this class only forwards values and decides the column layout.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState

internal class SessionDrawerColumnsContent(
    private val sheetWidth: androidx.compose.ui.unit.Dp,
    private val page: SessionDrawerPage,
    private val a: DrawerActions,
    private val airPanel: Boolean,
    private val host: MenuHost,
    private val track: (String) -> Modifier,
    private val controllerActive: Boolean,
    private val glasses: GlassesState,
    private val glassesSettings: GlassesSettings,
    private val pages: List<SessionDrawerPage>,
    private val onPageChange: (SessionDrawerPage) -> Unit,
    private val managingState: androidx.compose.runtime.MutableState<Boolean>,
    private val airTriggersShownState: androidx.compose.runtime.MutableState<Boolean>,
    private val appToChooseDisplayState: androidx.compose.runtime.MutableState<HomeApp.LaunchableApp?>,
    private val focus: DrawerFocus,
) {
    /**
     * The width test uses >=, so a sheet exactly DRAWER_TWO_COLUMN_WIDTH wide gets two columns. A
     * narrower sheet gets one column even when page.inColumns is true.
     */
    @Composable
    fun Content() {
        // Two columns when the sheet is wide enough and the page uses them.
        DrawerColumns(
            sheetWidth >= DRAWER_TWO_COLUMN_WIDTH && page.inColumns,
        ) {
            // These arguments are positional too. managingState and airTriggersShownState share a
            // type, as do the Boolean flags, so their order must match SessionDrawerPageContent's
            // constructor.
            SessionDrawerPageContent(
                page,
                a,
                airPanel,
                host,
                track,
                controllerActive,
                glasses,
                glassesSettings,
                pages,
                onPageChange,
                managingState,
                airTriggersShownState,
                appToChooseDisplayState,
                focus,
            ).Content()
        }
    }
}
