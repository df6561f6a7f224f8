/*
 * Maps a second-screen mode to the ScreenPicker that the activity's bottomScreenPicker returns for
 * that mode.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.ui.ScreenPicker

internal class SessionActivityBottomScreenPickerRef(
    private val activity: SessionActivity,
) : Function1<SecondScreenMode, ScreenPicker> {
    override fun invoke(mode: SecondScreenMode): ScreenPicker = activity.bottomScreenPicker(mode)
}
