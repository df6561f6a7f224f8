package com.taldevik.launcher.input

import android.content.Context
import android.view.InputDevice

/**
 * The shoulder Air Triggers of Red Magic phones. While a game is in front they report as keys
 * ([AirTrigger]); their light effects go through the vendor's light service.
 */
object RedMagicAirTriggers {
    /** The phone has the triggers. */
    fun supported(context: Context): Boolean =
        InputDevice.getDeviceIds().any { AirTrigger.isTriggerDevice(InputDevice.getDevice(it)) }

    /** Takes the triggers for the game: their light shows the chosen effect. */
    fun open(context: Context) {
        ColorfulLights.setEffect(AirTriggerPrefs.led(context).effect)
    }

    /** Gives the triggers back to the system: their light goes off. */
    fun restore(context: Context) {
        ColorfulLights.setEffect(AirTriggerLed.OFF.effect)
    }

    /** Plays a light pattern ([AirTrigger.pressLight] / [AirTrigger.releaseLight]). */
    fun light(pattern: Int) {
        ColorfulLights.request(pattern)
    }
}
