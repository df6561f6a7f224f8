/*
 * Contract for setting a trigger effect by name and requesting an action.
 */
package com.taldevik.launcher.input

interface TriggerLights {
    fun setEffect(effect: String)

    fun request(action: Int)
}
