package com.taldevik.launcher

/**
 * Exact string values used to select the screen-effects target.
 */
private const val SCREEN_EFFECTS_TARGET_GLOBAL = "global"

private const val SCREEN_EFFECTS_TARGET_AUTO = "auto"
