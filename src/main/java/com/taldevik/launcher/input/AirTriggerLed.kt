package com.taldevik.launcher.input

/** Light effects for the trigger controller, each with a raw fallback code. */
enum class AirTriggerLed(val effect: String, val fallback: String) {
    /**
     * Each entry pairs an effect name with its raw fallback code.
     */
    OFF("close", "02000000"),

    STEADY("steady", "02101000"),

    PULSE("pulse", "02102000"),
}
