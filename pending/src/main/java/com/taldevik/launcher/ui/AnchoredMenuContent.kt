/*
 * Wraps an anchored menu panel in an enter/exit animation driven by a shared
 * MutableTransitionState, and re-supplies a given Density and Configuration to everything inside.
 * The object is itself a composable lambda, so it can be passed wherever a @Composable () -> Unit
 * is expected. Invoking it never changes visibility: the panel shows or hides as the caller sets
 * the state's target.
 */
package com.taldevik.launcher.ui

import android.content.res.Configuration
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** Runs the open/close animation */
internal class AnchoredMenuContent(
    private val density: Density,
    private val configuration: Configuration,
    private val state: MutableTransitionState<Boolean>,
    private val compact: Boolean,
    private val minWidth: Float,
    private val pal: Palette,
    private val hostView: View,
    private val onDismiss: () -> Unit,
    private val title: String?,
    private val colors: ColorScheme,
    private val note: String?,
    private val content: @Composable ColumnScope.(FocusRequester) -> Unit,
    private val firstItemFocus: FocusRequester,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Re-provides the density and configuration captured at construction, so the panel
        // measures with those values rather than the ones the calling composition would supply.
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalConfiguration provides configuration,
        ) {
            // The panel enters from 94% scale with a fade and leaves toward 96%. Both pivot on the
            // top edge, at the left corner when compact and the right corner otherwise, so the
            // menu grows out of that corner.
            AnimatedVisibility(
                visibleState = state,
                enter =
                    fadeIn(Motion.tw(180)) +
                        scaleIn(
                            animationSpec = Motion.sp(0.7f),
                            initialScale = 0.94f,
                            transformOrigin =
                                TransformOrigin(if (compact) 0f else 1f, 0f),
                        ),
                exit =
                    fadeOut(Motion.tw(140)) +
                        scaleOut(
                            animationSpec = Motion.tw(140),
                            targetScale = 0.96f,
                            transformOrigin =
                                TransformOrigin(if (compact) 0f else 1f, 0f),
                        ),
                label = "menu",
            ) {
                // Composed only while the transition is visible or still running its exit
                // animation; once the exit finishes, the panel leaves composition.
                AnchoredMenuPanel(
                    compact = compact,
                    minWidth = minWidth,
                    pal = pal,
                    hostView = hostView,
                    onDismiss = onDismiss,
                    title = title,
                    colors = colors,
                    note = note,
                    content = content,
                    firstItemFocus = firstItemFocus,
                )
            }
        }
    }
}
