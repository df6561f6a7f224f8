package com.taldevik.launcher.gpu

import android.os.Build

/** The device's system-on-chip model, as Android reports it. */
object SocNames {
    /** The SoC model (e.g. "SM8750-AB"), or the board name before Android 12. */
    fun model(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL.orEmpty() else Build.BOARD.orEmpty()

    /** The model without its variant suffix, upper case: "sm8750-ab" gives "SM8750". */
    fun normalizedModel(soc: String): String = soc.trim().uppercase().substringBefore('-').substringBefore(' ')
}
