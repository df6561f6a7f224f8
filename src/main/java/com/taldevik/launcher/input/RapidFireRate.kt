package com.taldevik.launcher.input

/** How fast a rapid-fire Air Trigger presses its button. */
enum class RapidFireRate(val clicksPerSecond: Int) {
    LOW(5),
    NORMAL(10),
    HIGH(20),
}
