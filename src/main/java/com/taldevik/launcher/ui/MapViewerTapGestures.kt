/*
 * Turns taps on the map view into marker edits and zoom changes. Markers are kept as fractions of
 * the view's width and height, and each add or remove writes the whole list to the given file
 * through GuideLibrary.saveMarkers. Double tap switches between the unzoomed view and a fixed 2.5x
 * zoom.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.taldevik.launcher.session.GuideLibrary
import java.io.File

internal suspend fun PointerInputScope.detectOverlayTapGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    file: File,
    markers: MutableState<List<Pair<Float, Float>>>,
) = detectTapGestures(
    onTap = { tap -> // remove a marker if the tap lands near one
        val near = markers.value.minByOrNull {
            // Stored fractions are scaled back to pixels before measuring their distance from the
            // tap.
            MapMarkers.distance(
                it.first * size.width, it.second * size.height,
                tap.x, tap.y,
            )
        }
        if (near != null &&
            MapMarkers.distance(
                near.first * size.width, near.second * size.height,
                tap.x, tap.y,
            ) < density * 20f / scale.floatValue
        ) {
            // List minus removes only the first equal pair, so a duplicate marker at the same spot
            // stays.
            markers.value = markers.value - near
            GuideLibrary.saveMarkers(file, markers.value)
        }
    },
    onLongPress = { tap -> // add a marker at the tapped spot
        markers.value = markers.value +
            (tap.x / size.width to tap.y / size.height)
        GuideLibrary.saveMarkers(file, markers.value)
    },
    onDoubleTap = { tap -> // zoom in toward the tapped point, or reset
        if (scale.floatValue > 1f) {
            scale.floatValue = 1f
            offset.value = Offset.Zero
        } else {
            val s = 2.5f
            scale.floatValue = s
            // This offset centres the tapped point, for example width 1000 and tap.x 300 give (500
            // − 300) × 2.5 = 500.
            offset.value = Offset(
                (size.width / 2f - tap.x) * s,
                (size.height / 2f - tap.y) * s,
            )
        }
    },
)
