/*
 * Checks whether SoundtrackController claims a root or collection.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.playback.SoundtrackController

import java.io.File

class PlayTarget(val root: File?, val collection: Int?) {
    val belongs
        get() = collection?.let(SoundtrackController::belongsCollection)
            ?: SoundtrackController.belongs(root)
}
