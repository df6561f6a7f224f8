package com.taldevik.launcher

fun boostGpuClockForPanel(
    activity: SessionActivity,
    panelShown: Boolean,
) {
    // Boost the GPU clock only while the panel is shown and the activity is resumed.
    activity.boostGpuClock(panelShown && activity.resumed)
}
