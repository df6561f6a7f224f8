package com.taldevik.launcher.session

/** Where the session is in its life; [SessionState.phase] holds the current one. */
enum class SessionPhase {
    IDLE,
    INSTALLING_RUNTIME,
    STARTING_COMPOSITOR,
    STARTING_GUEST,
    READY,
    SUSPENDED,
    STOPPING,
    FAILED,
}
