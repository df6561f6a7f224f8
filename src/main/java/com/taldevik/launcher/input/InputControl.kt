package com.taldevik.launcher.input

/** Controller inputs with their ids and display labels. */
enum class InputControl(val id: String, val label: String, val dimensions: Int = 1) {
    // Controller face buttons.
    A("a", "A"),
    B("b", "B"),
    X("x", "X"),
    Y("y", "Y"),

    // Shoulder, menu and stick buttons.
    LB("lb", "L1"),
    RB("rb", "R1"),
    SELECT("select", "View / Select"),
    START("start", "Menu / Start"),
    L3("l3", "L3"),
    R3("r3", "R3"),
    GUIDE("guide", "Steam / Guide"),
    QAM("qam", "Quick access"),

    // Directional pad.
    UP("up", "D-pad up"),
    RIGHT("right", "D-pad right"),
    DOWN("down", "D-pad down"),
    LEFT("left", "D-pad left"),

    // Triggers and sticks.
    LT("lt", "L2"),
    RT("rt", "R2"),
    /**
     * dimensions is 2 for sticks and trackpads and 1 for every other control.
     */
    LS("ls", "Left stick", 2),
    RS("rs", "Right stick", 2),

    // Back paddles.
    L4("l4", "L4"),
    R4("r4", "R4"),
    L5("l5", "L5"),
    R5("r5", "R5"),

    // Trackpads.
    LEFT_PAD("left-pad", "Left trackpad", 2),
    RIGHT_PAD("right-pad", "Right trackpad", 2),

    // Left and right trackpad buttons.
    LEFT_CLICK("left-click", "Left trackpad click"),
    RIGHT_CLICK("right-click", "Right trackpad click"),
    ;

    /** True for controls declared up to and including the right stick. */
    val isPad: Boolean get() = ordinal <= RS.ordinal
    val isTrackpad: Boolean get() = this == LEFT_PAD || this == RIGHT_PAD

    companion object {
        /**
         * Linear scan; an unknown id returns null. Ids are distinct, so the first match is the
         * only one.
         */
        fun fromId(id: String): InputControl? = entries.firstOrNull { it.id == id }
        /**
         * Built once; holds the 20 controls from A through RS.
         */
        val padControls: Array<InputControl> = entries.filter { it.isPad }.toTypedArray()
    }
}
