package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

/** Whether the bottom device settings bar is shown: the toolbar toggle's choice
 *  when one is set, otherwise shown only while no screen holds a request. */
object BottomChrome {
    /**
     * This is Compose state, so anything reading barShown recomposes when it changes.
     */
    private var requests by mutableIntStateOf(0)
    /** The toggle's choice; null when none is set. */
    private var chosen by mutableStateOf<Boolean?>(null)

    /** The one source of truth: the toggle's choice, else whether no request is held. */
    val barShown: Boolean get() = chosen ?: (requests == 0)

    /** Toolbar toggle: show/hide the bar, keeping that choice until reset. */
    fun show(shown: Boolean) { chosen = shown }

    /** Back to no choice: requests decide again. */
    fun reset() { chosen = null }

    /** Adds or drops one screen's request (never below zero) and clears the toggle's choice. */
    internal fun request(on: Boolean) {
        // The count never drops below zero: a release at 0 stays 0 instead of turning the count
        // negative and hiding the bar.
        requests = (requests + if (on) 1 else -1).coerceAtLeast(0)
        // Any request change overrides an earlier toolbar toggle choice.
        chosen = null
    }
}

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
