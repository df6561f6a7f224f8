/*
 * Shows a dialog centred over the whole screen and animates it in and out. Render lays a
 * full-screen Box that pads for the soft keyboard and hands close to tapOutside, then wraps an
 * AnimatedVisibility driven by shown. Inside it, a new AppDialogSurface takes every other
 * parameter and draws the framed card.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Keeps no state of its own; the caller owns shown and opens or closes the dialog by setting its
 * targetState.
 */
internal class AppDialogOverlay(
    private val close: () -> Unit,
    private val shown: MutableTransitionState<Boolean>,
    private val label: String,
    private val maxWidth: Dp?,
    private val wide: Boolean,
    private val width: Dp?,
    private val fitContent: Boolean,
    private val pal: Palette,
    private val back: (() -> Unit)?,
    private val modifier: Modifier,
    private val scrollable: Boolean,
    private val scrollState: ScrollState,
    private val content: @Composable ColumnScope.() -> Unit
) {
    @Composable
    fun Render() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .tapOutside(close),
            contentAlignment = Alignment.Center
        ) {
            // Because visibility comes from a MutableTransitionState, the content stays composed
            // until the exit finishes, so the card fades while shrinking to 0.96.
            AnimatedVisibility(
                visibleState = shown,
                enter = fadeIn(Motion.tw(180)) +
                    scaleIn(Motion.sp(0.70f), initialScale = 0.94f),
                exit = fadeOut(Motion.tw(140)) +
                    scaleOut(Motion.tw(140), targetScale = 0.96f),
                label = label
            ) {
                with(
                    AppDialogSurface(
                        maxWidth,
                        wide,
                        width,
                        fitContent,
                        pal,
                        back,
                        close,
                        modifier,
                        scrollable,
                        scrollState,
                        content,
                    )
                ) {
                    // Resolves to the surface's Render, which needs two receivers: the surface
                    // from with and the AnimatedVisibilityScope from this lambda.
                    Render()
                }
            }
        }
    }
}
