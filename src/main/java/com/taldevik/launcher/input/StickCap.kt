package com.taldevik.launcher.input

/** The top of a drawn thumbstick. */
enum class StickCap {
    /** A concave cap with a raised ring. */
    RINGED,
    /** A plain concave cap. */
    DISHED,
    /** A convex cap with a gripped edge. */
    KNURLED,
}
