/*
 * One frame's snapshot of the host state block; `surfaces` and `focused` each test one bit of
 * `flags`.
 */
package com.taldevik.launcher.session.xr

class XrFrame(
    val flags: Int,
    val frame: Long,
    val displayTimeNs: Long,
    val head: Pose,
    val hands: List<XrHand>,
) {
    val surfaces get() = flags and XrHostLayout.FLAG_SURFACE_SWAPCHAIN != 0
    val focused get() = flags and XrHostLayout.FLAG_FOCUSED != 0
}
