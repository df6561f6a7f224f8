/*
 * Passes all four float arguments, in the same order, to the activity's second-screen pointer
 * move.
 */
package com.taldevik.launcher

/** Moves the second-screen pointer. */
internal class SessionSecondScreenPointerMover(private val activity: SessionActivity) :
  (Float, Float, Float, Float) -> Unit {
  override fun invoke(dx: Float, dy: Float, bx: Float, by: Float) {
    activity.moveSecondScreenPointer(dx, dy, bx, by)
  }
}
