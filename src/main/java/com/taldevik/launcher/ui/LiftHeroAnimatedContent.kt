package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Animated content of one tab: provides a remembered [SheetBeat] over [pieces] and shows the tab's rows, tracking whether this content is leaving. */
internal class LiftHeroAnimatedContent(
    private val pieces: List<Animatable<Float, AnimationVector1D>>,
    private val rows: @Composable (String) -> Unit,
    private val tabs: List<Pair<String, String>>,
) {
    @Composable
    fun Content(
        AnimatedContent: AnimatedContentScope,
        t: Int,
    ) {
        // One State object is kept and updated, so the focus enter lambda always reads the current
        // exit state.
        val leavingNow = rememberUpdatedState(AnimatedContent.transition.targetState == EnterExitState.PostExit)
        // remember has no keys, so the SheetBeat is built once per content instance and keeps the
        // first pieces list.
        CompositionLocalProvider(LocalSheetBeat provides remember { SheetBeat(pieces) }) {
            LiftHeroTabsContent(leavingNow, rows, tabs, t).Content()
        }
    }
}
