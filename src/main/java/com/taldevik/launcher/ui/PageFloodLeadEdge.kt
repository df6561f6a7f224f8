package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay

// With motion scaled to zero the default Motion spring is used instead of the lead-based one.
internal suspend fun pageFloodLeadEdge(lead: Float, edge: Animatable<Float, AnimationVector1D>) {
    // Lead 0.25 gives Motion.ms(90); lead 1 gives Motion.ms(0).
    delay(Motion.ms((120 * (1f - lead)).toInt()))
    edge.animateTo(
        targetValue = 0f,
        animationSpec = if (Motion.scale == 0f) {
            Motion.sp()
        } else {
            spring(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = lerp(170f, 260f, lead),
            )
        },
    )
}
