package com.taldevik.launcher

import com.taldevik.launcher.glasses.Glasses

import kotlin.Unit

// Bound reference to Glasses.setBrightness for the glasses phone panel.
internal class SessionActivityGlassesBrightnessRef(@JvmField val glasses: Glasses) :
    Function1<Int, Unit> {
    override fun invoke(p0: Int) {
        // Passes p0 to setBrightness unchanged; no range check is applied here.
        glasses.setBrightness(p0)
    }
}
