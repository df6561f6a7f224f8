package com.taldevik.launcher.input

import android.os.Build

/**
 * Decides which guest app, if any, holds a dual-screen device's bottom screen.
 */
object BottomScreenGuests {

    /** A window counts on a panel only if it covers at least this share of it. */
    internal const val MIN_COVER = 0.5f

    /** Window types that never count as holding the panel. */
    internal fun ignorable(type: Int) = when (type) {
        // Any other type, including unlisted ones, may hold the panel.
        2, 4, 5, 6 -> true
        else -> false
    }

    /** What the top of a panel belongs to. */
    enum class Top { HOME, GUEST, NONE }

    /** A home package, any other package, or nothing. */
    internal fun classify(pkg: String?, homes: Set<String>) = when {
        // A null package means nothing is on top, not a guest.
        pkg == null -> Top.NONE
        pkg in homes -> Top.HOME
        else -> Top.GUEST
    }

    /**
     * The panel's holder: the top package if it is a guest, or, with nothing on
     * top, the latest arrival if that is a guest.
     */
    internal fun holder(topPkg: String?, arrival: String?, homes: Set<String>): String? = when {
        // A non-null top decides alone: a home on top yields null even if a guest arrived.
        topPkg != null -> topPkg.takeIf { classify(it, homes) == Top.GUEST }
        // Example: holder(null, "x", homes without "x") is "x"; holder(null, a home, homes) is
        // null.
        arrival != null -> arrival.takeIf { classify(it, homes) == Top.GUEST }
        else -> null
    }

    /**
     * Whether an arrival at [arrivedAt] is no older than the moment our own
     * window last showed up on the panel ([ownShownAt]).
     */
    internal fun current(arrivedAt: Long, ownShownAt: Long?) =
        ownShownAt == null || arrivedAt >= ownShownAt

    /** Whether the bottom screen can be watched on this device. */
    fun supported(model: String = Build.MODEL, sdk: Int = Build.VERSION.SDK_INT): Boolean =
        sdk >= Build.VERSION_CODES.TIRAMISU && DualScreen.yieldsBottom(model)
}
