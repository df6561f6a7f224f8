/*
 * Adapts a Glasses instance to (Int) -> Unit, passing each brightness value through unchanged.
 */
package com.taldevik.launcher

import com.taldevik.launcher.glasses.Glasses

// a `glasses::setBrightness` bound reference.
internal class GlassesBrightnessRef(private val glasses: Glasses) : (Int) -> Unit {
    override fun invoke(value: Int) = glasses.setBrightness(value)
}
