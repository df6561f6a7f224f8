/*
 * Exposes the activity's screenshot capture as a function value whose callback receives a Boolean.
 */
package com.taldevik.launcher

internal class CaptureScreenshotAction(private val activity: SessionActivity) : (((Boolean) -> Unit) -> Unit) {
    override fun invoke(callback: (Boolean) -> Unit) = activity.captureScreenshot(callback)
}
