package com.taldevik.launcher

import com.taldevik.launcher.glasses.Glasses

import kotlin.Unit

// Bound reference to Glasses.setBrightness for the glasses phone panel.
internal class SessionActivityGlassesBrightnessRef(@JvmField val glasses: Glasses) :
    Function1<Int, Unit> {
    override fun invoke(level: Int) {
        // Passes level to setBrightness unchanged; no range check is applied here.
        glasses.setBrightness(level)
    }
}
