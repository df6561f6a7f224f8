package com.taldevik.launcher.hud

object HudFrames {
    const val PATH = "run/taldevik-hud/frames"
    /**
     * Sizes the frametime and time arrays handed to nativePoll.
     */
    const val CAPACITY = 1024

    @JvmStatic
    external fun nativeOpen(path: String): Long

    @JvmStatic  // fills frametimes/times (ns) and returns the number of frames read
    external fun nativePoll(handle: Long, frametimes: LongArray, times: LongArray): Int

    @JvmStatic // engine name, or null; writes pid, width, height, refresh (mHz) and Steam focus into info
    external fun nativeInfo(handle: Long, info: IntArray): String?

    @JvmStatic
    external fun nativeClose(handle: Long)

    /**
     * Loaded on first access to HudFrames, before any native call. A load failure surfaces on that
     * first call.
     */
    init {
        System.loadLibrary("droiddeckwayland")
    }
}
