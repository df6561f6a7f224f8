package com.taldevik.launcher.input

/** How a configured trigger drives its target button. */
enum class AirTriggerAction {
    /** Press the target while the trigger is held; release when it is let go. */
    TAP,

    /** Each trigger press turns the target on; the next press turns it off. */
    LATCH,

    /** Press the target, at the chosen rate, for as long as the trigger is held. */
    RAPID,
    /**
     * AirTriggerInput treats any action other than LATCH and RAPID like TAP.
     */
    ;
}
