/*
 * Wraps the two shared host buffers: `read` decodes the state block into a new XrFrame on every
 * call, and `write` fills the control block from an XrControlOut. Both methods use absolute
 * offsets from XrHostLayout plus a few literal ones, so the buffers' position and limit settings
 * are never moved. `write` first clears the whole control block, then fills in the input mask,
 * each hand's mask, laser and haptic values, the optional orb and up to LAYERS layer slots. The
 * only state kept between calls is a haptic counter for each hand.
 */
package com.taldevik.launcher.session.xr

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Views over the two XR host buffers: the state block is read each frame, the control block written,
 * both in native byte order. Offsets come from [XrHostLayout].
 */
class XrHost(
    state: ByteBuffer,
    control: ByteBuffer,
) {
    /**
     * `order()` sets the byte order on the buffer it is called on and returns that same buffer, so
     * the caller's buffers are switched to native order too.
     */
    private val state = state.order(ByteOrder.nativeOrder())
    private val control = control.order(ByteOrder.nativeOrder())
    /**
     * One counter per hand that lasts across `write` calls and starts at 0. It goes up only on
     * frames that carry a haptic for that hand.
     */
    private val hapticIds = LongArray(2)

    /**
     * A buffer that is too small fails here with IllegalArgumentException, so the fixed offsets
     * below stay inside capacity.
     */
    init {
        // Checked once, not per frame.
        require(state.capacity() >= XrHostLayout.STATE_SIZE && control.capacity() >= XrHostLayout.CONTROL_SIZE) {
            "XR host buffers too small"
        }
    }

    fun read(): XrFrame = readFrame(state)

    fun write(out: XrControlOut) = writeControl(control, out, hapticIds)

    companion object {
        /** Pose: orientation packed x,y,z,w plus xyz position. */
        fun readPose(
            b: ByteBuffer,
            at: Int,
        ) = Pose(
            Quat(b.getFloat(at), b.getFloat(at + 4), b.getFloat(at + 8), b.getFloat(at + 12)),
            Vec3(b.getFloat(at + 16), b.getFloat(at + 20), b.getFloat(at + 24)),
        )

        /** Writes a pose in the same layout, padded to [XrHostLayout.POSE_SIZE] bytes. */
        fun writePose(
            b: ByteBuffer,
            at: Int,
            pose: Pose,
        ) {
            b.putFloat(at, pose.orientation.x)
            b.putFloat(at + 4, pose.orientation.y)
            b.putFloat(at + 8, pose.orientation.z)
            b.putFloat(at + 12, pose.orientation.w)
            b.putFloat(at + 16, pose.position.x)
            b.putFloat(at + 20, pose.position.y)
            b.putFloat(at + 24, pose.position.z)
            // Seven floats fill 28 bytes, and this zero int pads the pose out to POSE_SIZE, which
            // is 32.
            b.putInt(at + 28, 0)
        }

        fun readFrame(b: ByteBuffer): XrFrame {
            val hands = ArrayList<XrHand>(2)
            for (i in 0 until 2) {
                // Hand 0 starts at 64 and hand 1 at 160. Hand 1 ends at 256, inside STATE_SIZE
                // (288). The stick's x value is at +72 and its y value at +76.
                val o = XrHostLayout.STATE_HANDS + i * XrHostLayout.HAND_SIZE
                hands += XrHand(
                    grip = readPose(b, o + XrHostLayout.HAND_GRIP),
                    aim = readPose(b, o + XrHostLayout.HAND_AIM),
                    trigger = b.getFloat(o + XrHostLayout.HAND_TRIGGER),
                    squeeze = b.getFloat(o + XrHostLayout.HAND_SQUEEZE),
                    stickX = b.getFloat(o + XrHostLayout.HAND_STICK),
                    stickY = b.getFloat(o + XrHostLayout.HAND_STICK + Int.SIZE_BYTES),
                    buttons = b.getInt(o + XrHostLayout.HAND_BUTTONS),
                    active = b.getInt(o + XrHostLayout.HAND_ACTIVE) != 0,
                )
            }
            // The header fields are read at fixed offsets 8, 16 and 24. The head pose covers bytes
            // 32 to 63, which ends just where the hands begin.
            return XrFrame(
                flags = b.getInt(8),
                frame = b.getLong(16),
                displayTimeNs = b.getLong(24),
                head = readPose(b, XrHostLayout.STATE_HEAD),
                hands = hands,
            )
        }

        fun writeControl(
            b: ByteBuffer,
            out: XrControlOut,
            hapticIds: LongArray,
        ) {
            // Zero the whole block each frame so nothing from the previous frame survives.
            for (off in 0 until XrHostLayout.CONTROL_SIZE step Int.SIZE_BYTES) b.putInt(off, 0)
            // The loop clears 138 ints (552 / 4) before this first word is set.
            b.putInt(0, XrHostLayout.MASK_INPUT)

            for (i in 0 until 2) {
                // Hand 0's control block is at 8 and hand 1's at 48. Each is 40 bytes, so hand 1
                // ends at 88, which is CONTROL_ORB.
                val o = XrHostLayout.CONTROL_HANDS + i * XrHostLayout.HAND_CONTROL_SIZE
                b.putInt(o + XrHostLayout.HAND_CONTROL_MASK, if (out.masks[i]) 1 else 0)
                b.putFloat(o + XrHostLayout.HAND_CONTROL_LASER, out.lasers[i])
                // The counter goes up before it is written, so the first burst carries id 1. On a
                // frame with no haptic, the last id is written again and the duration, amplitude
                // and frequency stay zero.
                if (out.haptics[i] != null) hapticIds[i]++
                b.putLong(o + XrHostLayout.HAND_CONTROL_HAPTIC, hapticIds[i])
                out.haptics[i]?.let { h ->
                    b.putLong(o + XrHostLayout.HAND_CONTROL_HAPTIC + 8, h.durationMs * 1_000_000L)
                    b.putFloat(o + XrHostLayout.HAND_CONTROL_HAPTIC + 16, h.amplitude)
                    b.putFloat(o + XrHostLayout.HAND_CONTROL_HAPTIC + 20, h.frequency)
                }
            }

            val orb = out.orb
            if (orb != null) {
                b.putInt(XrHostLayout.CONTROL_ORB, 1)
                b.putFloat(XrHostLayout.CONTROL_ORB + 4, orb.progress)
                b.putFloat(XrHostLayout.CONTROL_ORB + 8, orb.burst)
                b.putFloat(XrHostLayout.CONTROL_ORB + 12, orb.radius)
                // The orb's pose starts at 104 and ends at 136, which is CONTROL_LAYERS. Only its
                // position is given; its orientation is whatever Pose defaults to.
                writePose(b, XrHostLayout.CONTROL_ORB + 16, Pose(position = orb.position))
            }

            // Layers past the sixth are dropped. Slot n starts at 136 + 64n, so the last slot ends
            // at 520, within 552.
            out.layers.take(XrHostLayout.LAYERS).forEachIndexed { n, layer ->
                val o = XrHostLayout.CONTROL_LAYERS + n * XrHostLayout.LAYER_SIZE
                b.putInt(o + 0, layer.id)
                // Offset +4 always holds LAYER_ALPHA, while +8 holds it only when `layer.alpha` is
                // true.
                b.putInt(o + 4, XrHostLayout.LAYER_ALPHA)
                b.putInt(o + 8, if (layer.alpha) XrHostLayout.LAYER_ALPHA else 0)
                b.putInt(o + 12, layer.order)
                writePose(b, o + 16, layer.pose)
                b.putFloat(o + 48, layer.width)
                b.putFloat(o + 52, layer.height)
            }
            // `id == -1` marks an unused slot. The block was zeroed above, so only the id needs writing.
            for (n in out.layers.size until XrHostLayout.LAYERS) {
                // With 2 layers, slots 2 to 5 get -1 at offsets 264, 328, 392 and 456. With LAYERS
                // or more layers, this range is empty.
                b.putInt(XrHostLayout.CONTROL_LAYERS + n * XrHostLayout.LAYER_SIZE + 0, -1)
            }
        }
    }
}
