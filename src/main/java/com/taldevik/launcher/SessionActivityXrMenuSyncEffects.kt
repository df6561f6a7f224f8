package com.taldevik.launcher

// Syncs the screen effects for the editor target; "auto" follows the active profile.
internal fun SessionActivity.syncEffectsTarget(key: String?) {
    // "auto" is checked first so it never reaches syncScreenEffectsTarget; null does nothing.
    if (key == "auto") {
        syncActiveScreenEffectsProfile()
    } else if (key != null) {
        syncScreenEffectsTarget(key)
    }
}
