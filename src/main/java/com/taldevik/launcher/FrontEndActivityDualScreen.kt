package com.taldevik.launcher

import android.hardware.display.DisplayManager
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.ui.DualScreenPanel

/**
 * On a device with a second screen (by the dual-screen setting), the front end shows its panel
 * there ([com.taldevik.launcher.ui.DualScreenActivity]) for this task; without one it hides it.
 */
internal fun FrontEndActivity.showDualScreenPanel() {
    val displays = getSystemService(DisplayManager::class.java) ?: return
    @Suppress("DEPRECATION")
    val second = DualScreen.display(this, displays, windowManager.defaultDisplay.displayId)
    if (second == null) DualScreenPanel.hide(taskId) else DualScreenPanel.show(this, second.displayId, taskId)
}
