package com.taldevik.launcher.core

/** The state of Android's phantom-process monitor, which kills a guest's child processes. */
enum class PhantomProcessStatus {
    /** The system has no phantom-process monitor (before Android 12). */
    NOT_APPLICABLE,
    /** The monitor is switched off. */
    DISABLED,
    /** The monitor is switched on. */
    ENABLED,
    /** Nothing was set, so the system default (on) applies. */
    UNSET,
    /** The setting could not be read. */
    UNREADABLE,
}
