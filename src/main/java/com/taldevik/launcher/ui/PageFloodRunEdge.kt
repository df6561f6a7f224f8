/*
 * Springs one edge to 1 after a lead-scaled delay, with stiffness rising from 150 toward 260 as
 * lead grows.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay

// Delayed by how far that edge still has to travel.
internal suspend fun pageFloodRunEdge(lead: Float, edge: Animatable<Float, AnimationVector1D>) {
    // With lead 0.6 the wait is Motion.ms(60).
    delay(Motion.ms((150 * (1f - lead)).toInt()))
    edge.animateTo(
        targetValue = 1f,
        animationSpec = Motion.sp(
            dampingRatio = 0.5f,
            stiffness = lerp(150f, 260f, lead),
        ),
    )
}
