package com.taldevik.launcher.handtracking

/** The one instruction shown to place the phone and the player for hand tracking. */
enum class Advice { STAND_UP, UPRIGHT, NOT_SEEN, MOVE_BACK, MOVE_CLOSER, SHOW_HANDS, GOOD }
