/*
 * Keeps a marker file in a directory under the app's files directory only while QuestExperimental
 * reports support, and uses a request file in the same directory as a one-shot flag.
 */
package com.taldevik.launcher.session

import android.content.Context
import java.io.File

/** Launch-time activation for Quest SteamVR headset mode. */
internal object QuestSteamVrLaunch {
    private const val DIR = ".wayland-rt/taldevik-steamvr"
    private const val MARKER = "quest-immersive"
    private const val REQUEST = "xr-request"

    fun publish(context: Context) {
        val directory = File(context.filesDir, DIR)
        val marker = File(directory, MARKER)
        if (!QuestExperimental.isSupported) {
            marker.delete()
            return
        }
        // Best effort: a failure to write the marker is ignored.
        runCatching {
            directory.mkdirs()
            marker.writeText("")
        }
    }

    fun clearRequest(context: Context) {
        File(context.filesDir, "$DIR/$REQUEST").delete()
    }

    /**
     * Deleting the file also checks that it exists, so each request reads true only once; while
     * support is off, the `&&` stops before the delete and the file stays.
     */
    fun takeRequest(context: Context): Boolean = QuestExperimental.isSupported && File(context.filesDir, "$DIR/$REQUEST").delete()
}
