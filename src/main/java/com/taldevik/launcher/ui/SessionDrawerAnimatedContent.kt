/*
 * Holds every value the session drawer's sheet needs and, when Content runs inside an animated
 * visibility scope, lays out a full-height FocusGlideHost and hands all of those values,
 * unchanged, to SessionDrawerSheet. The only value worked out here is the outer width: just the
 * sheet width when docked, or the sheet width plus DRAWER_HANDLE_STRIP when floating. The
 * MutableState fields are the same objects the caller holds, so the sheet reads and can write
 * state that the caller also sees.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.glasses.GlassesSettings
import com.taldevik.launcher.glasses.GlassesState

/**
 * Nothing in this class is computed from its fields except the outer width. A new sheet input
 * therefore needs a field here and an argument in the matching position in the call below.
 */
internal class SessionDrawerAnimatedContent(
    private val docked: Boolean,
    private val sheetWidth: androidx.compose.ui.unit.Dp,
    private val sheetCoordsState: androidx.compose.runtime.MutableState<LayoutCoordinates?>,
    private val pal: Palette,
    private val host: MenuHost,
    private val airPanel: Boolean,
    private val managingState: androidx.compose.runtime.MutableState<Boolean>,
    private val drawerContext: Context,
    private val insideMore: Boolean,
    private val onPageChange: (SessionDrawerPage) -> Unit,
    private val a: DrawerActions,
    private val minSheet: androidx.compose.ui.unit.Dp,
    private val maxSheet: androidx.compose.ui.unit.Dp,
    private val widthContext: Context,
    private val focus: DrawerFocus,
    private val page: SessionDrawerPage,
    private val controllerActive: Boolean,
    private val airTriggersShownState: androidx.compose.runtime.MutableState<Boolean>,
    private val releaseSignalState: androidx.compose.runtime.MutableState<Int>,
    private val open: Boolean,
    private val pageScroll: Map<SessionDrawerPage, androidx.compose.foundation.ScrollState>,
    private val stopCoordsState: androidx.compose.runtime.MutableState<LayoutCoordinates?>,
    private val confirmStopState: androidx.compose.runtime.MutableState<Boolean>,
    private val pages: List<SessionDrawerPage>,
    private val glasses: GlassesState,
    private val glassesSettings: GlassesSettings,
    private val appToChooseDisplayState: androidx.compose.runtime.MutableState<HomeApp.LaunchableApp?>,
    private val savedWidthState: androidx.compose.runtime.MutableState<Int?>,
) {
    // Declaring Content on AnimatedVisibilityScope means it can only be called from inside such a
    // scope.
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Full height; a floating sheet also leaves room for the handle strip.
        FocusGlideHost(
            Modifier
                .fillMaxHeight()
                .width(
                    if (docked) sheetWidth
                    else sheetWidth + DRAWER_HANDLE_STRIP
                ),
        ) {
            // The arguments are positional, so their order must match SessionDrawerSheet's
            // parameter list. Several share a type, such as drawerContext and widthContext, the Dp
            // values sheetWidth, minSheet and maxSheet, and many Booleans, so swapping two of them
            // would still compile but pass the wrong value.
            SessionDrawerSheet(
                sheetCoordsState,
                docked,
                pal,
                host,
                airPanel,
                managingState,
                drawerContext,
                insideMore,
                onPageChange,
                a,
                sheetWidth,
                minSheet,
                maxSheet,
                widthContext,
                focus,
                page,
                controllerActive,
                airTriggersShownState,
                releaseSignalState,
                open,
                pageScroll,
                stopCoordsState,
                confirmStopState,
                pages,
                glasses,
                glassesSettings,
                appToChooseDisplayState,
                savedWidthState,
            )
        }
    }
}
