/*
 * Describes each supported glasses model and derives its control rules from its family, with one
 * model-specific exception. Instances exist only as the five companion constants, so comparisons
 * such as this == ONE_PRO_PLUS are exact. model maps a vendor and product id pair to one of them.
 */
package com.taldevik.launcher.glasses

class XrealModel private constructor(
    override val name: String,
    val family: Family,
    override val diagonalFovDeg: Float,
    private val native60Hz: Int = 29,
) : GlassesModel {
    enum class Family { ONE_S, ONE, AURA }

    override val controllable = true
    override val brightnessMax = 9
    override val volumeMax = 0
    override val sbs90 = false
    override val rates2d get() =
        if (stereoOnlyControl) listOf(60) else super.rates2d

    /**
     * True for ONE, ONE_PRO and AURA; ONE_S and ONE_PRO_PLUS get full control.
     */
    val stereoOnlyControl get() = family != Family.ONE_S && this != ONE_PRO_PLUS

    /**
     * For example, ONE_PRO accepts only 5 and 29, ONE_S accepts 2 to 5 and 29, and ONE_PRO_PLUS
     * accepts 3 to 5 and 9.
     */
    internal fun supportsDisplayMode(mode: Int) = when {
        stereoOnlyControl -> mode == 5 || mode == native60Hz
        mode in 3..5 || mode == native60Hz -> true
        this == ONE_S -> mode == 2
        else -> false
    }

    val flipsYz get() = family != Family.AURA
    override val hasSunblock get() = !stereoOnlyControl
    override val hardwareControls get() = !stereoOnlyControl
    /**
     * For example, mode(100, false) gives 3 on ONE_S but 29 on AURA; sbs always gives 5.
     */
    override fun mode(hz: Int, sbs: Boolean) = when {
        sbs -> 5
        stereoOnlyControl -> native60Hz
        hz >= 120 -> 4
        hz >= 90 -> 3
        else -> native60Hz
    }
    override fun modeForStep(step: Int): Int? = null
    override fun toString() = name

    companion object {
        val ONE_S = XrealModel("XREAL 1S", Family.ONE_S, 52f)
        val ONE = XrealModel("XREAL One", Family.ONE, 50f)
        val ONE_PRO = XrealModel("XREAL One Pro", Family.ONE, 57f)
        val ONE_PRO_PLUS = XrealModel("XREAL One Pro+", Family.ONE, 57f, 9)
        val AURA = XrealModel("XREAL Aura", Family.AURA, 70f)

        const val VENDOR_ID = 0x3318
        const val PRODUCT_1S = 0x043E
        const val NATIVE_60HZ = 29
        private val products = mapOf(
            PRODUCT_1S to ONE_S,
            0x0438 to ONE,
            0x0436 to ONE_PRO,
            0x0444 to ONE_PRO_PLUS,
            0x043A to AURA,
        )

        /**
         * Returns null for any other vendor or an unknown product.
         */
        fun model(vid: Int, pid: Int): XrealModel? =
            if (vid == VENDOR_ID) products[pid] else null
        fun matches(vid: Int, pid: Int) = model(vid, pid) != null
        /**
         * Case-insensitive substring match.
         */
        fun isDisplay(name: String) = name.contains("XREAL", true)
    }
}
