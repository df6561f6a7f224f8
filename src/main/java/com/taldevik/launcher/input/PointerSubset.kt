package com.taldevik.launcher.input

import android.view.MotionEvent

/**
 * A copy of [event] with only the pointers whose ids are set in [idBits], its action mapped onto
 * them; null when none of its pointers is in the set. The caller recycles the copy.
 */
fun pointerSubset(event: MotionEvent, idBits: Int): MotionEvent? {
    val indices = (0 until event.pointerCount).filter { idBits and (1 shl event.getPointerId(it)) != 0 }
    if (indices.isEmpty()) return null
    val properties = Array(indices.size) { MotionEvent.PointerProperties() }
    val coords = Array(indices.size) { MotionEvent.PointerCoords() }
    indices.forEachIndexed { i, index ->
        event.getPointerProperties(index, properties[i])
        event.getPointerCoords(index, coords[i])
    }
    val actionIndex = event.actionIndex
    val mapped = indices.indexOf(actionIndex)
    val action = when (event.actionMasked) {
        MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> when {
            // Another pointer went down or up: for this subset it is only motion.
            mapped < 0 -> MotionEvent.ACTION_MOVE
            indices.size == 1 -> if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP
            else -> event.actionMasked or (mapped shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        }
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_MOVE -> event.actionMasked
        else -> event.actionMasked
    }
    return MotionEvent.obtain(
        event.downTime, event.eventTime, action, indices.size, properties, coords,
        event.metaState, event.buttonState, event.xPrecision, event.yPrecision,
        event.deviceId, event.edgeFlags, event.source, event.flags,
    )
}
