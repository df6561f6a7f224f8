package com.taldevik.launcher.input

/** One Air-Trigger role's button, how a press of it acts, and the rapid-press rate. */
data class AirTriggerSetup(
    val element: InputSurfaceElement,
    val action: AirTriggerAction = AirTriggerAction.TAP,
    val rate: RapidFireRate = RapidFireRate.NORMAL,
) {
    /**
     * The element as it is driven: with any action other than a tap, a toggle
     * element is run without its toggle.
     */
    internal val target: InputSurfaceElement
        get() = if (action == AirTriggerAction.TAP || !element.toggle) element
        else element.copy(toggle = false)
}
