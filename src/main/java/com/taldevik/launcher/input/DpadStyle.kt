package com.taldevik.launcher.input

/** Drawing style for d-pad controls. */
enum class DpadStyle { CROSS, DISC, ARROWS }
