package com.taldevik.launcher.session.xr

/** One tracked controller. The grip sits in the hand; the aim ray springs from it and is what you point with. */
class XrHand(
    val grip: Pose,
    val aim: Pose,
    val trigger: Float,
    val squeeze: Float,
    val stickX: Float,
    val stickY: Float,
    val buttons: Int,
    val active: Boolean,
) {
    /** Secondary face button pressed. */
    val secondary get() = buttons and XrHostLayout.SECONDARY_CLICK != 0

    companion object {
        val IDLE = XrHand(Pose(), Pose(), 0f, 0f, 0f, 0f, 0, false)
    }
}
