package com.taldevik.launcher

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * One step of the wizard loop: opens Settings when the step moves on from the build-number
 * step, and starts the return-to-app countdowns.
 */
internal suspend fun guideStep(
    s: PairingGuideActivity.Step,
    activity: PairingGuideActivity,
    previous: MutableState<PairingGuideActivity.Step?>,
) {
    // Coming from the build-number step, open Settings at the page the new step needs.
    if (previous.value == PairingGuideActivity.Step.BUILD_NUMBER &&
        (s == PairingGuideActivity.Step.WIRELESS_DEBUGGING ||
            s == PairingGuideActivity.Step.CHILD_PROCESS)
    ) {
        activity.openSettings(s)
    }
    // Stored after the check, so the next call compares against this step.
    previous.value = s
    when (s) {
        PairingGuideActivity.Step.DONE -> {
            // DONE returns after 1.5 s, while FAILED waits 3 s.
            delay(1500)
            activity.returnToApp()
        }
        PairingGuideActivity.Step.FAILED -> {
            delay(3000)
            activity.returnToApp()
        }
        else -> {}
    }
}
