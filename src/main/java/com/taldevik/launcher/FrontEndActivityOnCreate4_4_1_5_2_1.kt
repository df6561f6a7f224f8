package com.taldevik.launcher

/**
 * Opens app info, the same target FrontEndActivityModeSheetHost6_1 forwards to as well.
 */
internal class FrontEndActivityOnCreate4_4_1_5_2_1(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openAppInfo()
}
