package com.taldevik.launcher.input

/** The screen a custom layout is shown on. */
enum class InputLayoutScreen {
    MAIN, SECONDARY, BOTH;

    /**
     * PHYSICAL is never supported; PRIMARY needs MAIN or BOTH, other roles SECONDARY or BOTH.
     */
    fun supports(role: InputRole): Boolean = role != InputRole.PHYSICAL && (this == BOTH || if (role == InputRole.PRIMARY)
        this == MAIN
    else
        this == SECONDARY)
}
