package com.taldevik.launcher.session.xr

/** Byte offsets and sizes for the two XR host buffers. */
object XrHostLayout {
    const val VERSION = 1

    const val STATE_SIZE = 288
    const val FLAG_SURFACE_SWAPCHAIN = 0x1
    const val FLAG_FOCUSED = 0x2

    const val HAND_SIZE = 96
    const val HAND_GRIP = 0
    const val HAND_AIM = 32
    const val HAND_TRIGGER = 64
    const val HAND_SQUEEZE = 68
    const val HAND_STICK = 72
    const val HAND_BUTTONS = 80
    const val HAND_ACTIVE = 84

    /** Secondary face button bit in the hand's button mask. */
    const val SECONDARY_CLICK = 0x4

    const val STATE_HANDS = 64

    const val MASK_INPUT = 1
    const val LAYER_HEAD_LOCKED = 0x2

    const val STATE_HEAD = 32
    const val POSE_SIZE = 32

    const val CONTROL_SIZE = 552
    const val CONTROL_HANDS = 8
    const val HAND_CONTROL_SIZE = 40
    const val HAND_CONTROL_MASK = 0
    const val HAND_CONTROL_LASER = 4
    const val HAND_CONTROL_HAPTIC = 8
    /**
     * Starts right after the hand records: 8 + 2 × 40 = 88.
     */
    const val CONTROL_ORB = 88
    const val LAYER_SIZE = 64
    /** Layer slots in the control block. */
    const val LAYERS = 6
    /**
     * Starts where the orb ends: 88 + 16 bytes of fields + a 32-byte pose = 136.
     */
    const val CONTROL_LAYERS = 136
    const val LAYER_ALPHA = 0x1
}
