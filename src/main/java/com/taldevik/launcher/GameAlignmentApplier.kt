/*
 * Suspending wrapper that runs the activity's game alignment once per call.
 */
package com.taldevik.launcher

suspend fun applyGameAlignmentOnce(activity: SessionActivity) {
    activity.applyGameAlignment()
}
