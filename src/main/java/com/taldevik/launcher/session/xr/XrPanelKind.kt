package com.taldevik.launcher.session.xr

enum class XrPanelKind(
    val key: String,
    /** The corner grip resizes it. */
    val resizable: Boolean,
    /** Has a bar strip along its lower edge. */
    val chrome: Boolean,
    /** Has buttons at the left end of the bar. */
    val barButton: Boolean = false,
    /** Pitch in radians the panel leans by. */
    val tilt: Float = 0f,
) {
    MENU("menu", resizable = true, chrome = true),
    PET_HEAD("pet_head", resizable = false, chrome = false),
    PET_CHAT("pet_chat", resizable = true, chrome = true, barButton = true),
    KEYBOARD(
        "keyboard_desk",
        resizable = true,
        chrome = true,
        barButton = true,
        // 45 degrees
        tilt = 0.7853982f,
    ),
    ;

    /**
     * Yaw toward the head comes first. The pitch on the right then acts in the panel's own turned
     * frame, so the keyboard leans about its own horizontal axis.
     */
    fun orient(position: Vec3, head: Vec3): Quat =
        facing(position, head) * Quat.pitch(-tilt)
}
