package com.taldevik.launcher.session

import android.system.OsConstants

/**
 * Turns the native error codes into readable text. A negated errno is shown
 * by its name, e.g. "EOPNOTSUPP (-95)".
 */
object KgslErrors {
    fun describe(code: Int): String =
        when (code) {
            0 -> "no error code"
            // Matched before the errno lookup so this code gets its own text.
            KgslClock.RANGE_CHECK_FAILED -> "sample out of range"
            else -> {
                // Codes are negated errnos; an unknown name or a throw falls back to "error N".
                val name = runCatching { OsConstants.errnoName(-code) }.getOrNull()
                if (name != null) "$name ($code)" else "error $code"
            }
        }
}
