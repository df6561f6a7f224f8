package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/** Pull-down drag distance (px) on the tab that shows the bottom chrome. */
private const val PULL_PX = 6f

/**
 * Requests full-screen chrome while this composable is in the composition
 * and releases the request when it leaves.
 */
@Composable
fun FullScreenChrome() {
    // Keyed on Unit, so the request is made once on entering the composition, and every
    // request(true) is paired with a request(false) on dispose.
    DisposableEffect(Unit) {
        BottomChrome.request(true)
        onDispose { BottomChrome.request(false) }
    }
}

/**
 * Small handle at the top center of the screen. Tapping it, or pulling it
 * downward, shows the bottom chrome.
 */
@Composable
fun PullTab() {
    // Read here because the semantics lambda below cannot call composable functions.
    val show = stringResource(R.string.bottom_bar_show)
    val shape = RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            Modifier
                .testTag("bottom-pull-tab")
                .size(72.dp, 26.dp)
                .semantics { contentDescription = show }
                .clip(shape)
                .background(Color.Black.copy(alpha = 0.55f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), shape)
                // Downward drag accumulates; once it passes PULL_PX the
                // chrome is shown and the accumulator resets.
                .pointerInput(Unit) {
                    // Held in the pointerInput coroutine, so it survives between gestures; the
                    // start, end and cancel callbacks reset it so each gesture measures from zero.
                    var pull = 0f
                    detectVerticalDragGestures(
                        onDragStart = { pull = 0f },
                        onDragEnd = { pull = 0f },
                        onDragCancel = { pull = 0f },
                    ) { change, dragAmount ->
                        pull = (pull + dragAmount).coerceAtLeast(0f)
                        // Strictly greater: drags of 4 then 3 px reach 7 and trigger. Upward
                        // movement clamps the total at zero, so moving back up never banks
                        // distance.
                        if (pull > PULL_PX) {
                            change.consume()
                            // Resetting lets one long drag call show(true) again after each
                            // further PULL_PX.
                            pull = 0f
                            BottomChrome.show(true)
                        }
                    }
                }
                .clickable(role = Role.Button) { BottomChrome.show(true) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}
