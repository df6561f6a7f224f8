package com.taldevik.launcher.storage

/**
 * One thing the cleanup asks about.
 */
enum class CleanItem {
    OLD_TOOLS,

    /**
     * Leftovers whose attribution is certain; uncertain ones are LEFTOVERS_UNSURE.
     */
    LEFTOVERS,

    /** Leftovers whose attribution is not certain. */
    LEFTOVERS_UNSURE,

    LOGS,

    SYSTEM_CACHES,

    UNUSED_CUSTOM,

    /** Downloaded components nothing uses. */
    UNUSED_COMPONENTS,

    SHADERS,
}
