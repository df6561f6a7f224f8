package com.taldevik.launcher.glasses

/** What the player should do to get lost spatial tracking back; [NONE] when it is fine. */
enum class TrackingRecovery {
    NONE,
    /** The app has no control of the glasses, so their camera cannot be read. */
    CONTROL,
    /** No camera frame has arrived yet. */
    WAITING,
    /** Frames stopped arriving: the camera is covered or the link dropped. */
    LOST,
    ;

    companion object {
        /** Frames older than this count as lost tracking. */
        private const val STALE_MS = 1_000L

        fun forSession(polling: Boolean, canControl: Boolean, status: SpatialTrackingStatus): TrackingRecovery = when {
            !polling -> NONE
            !canControl -> CONTROL
            status.frames == 0L -> WAITING
            status.frameAgeMs > STALE_MS -> LOST
            else -> NONE
        }
    }
}
