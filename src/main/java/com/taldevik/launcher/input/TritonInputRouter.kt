/*
 * Rewrites raw controller reports of at least 45 bytes according to per-control channels from an
 * InputRouter. route remembers the latest report and, when any channel is remapped, builds a copy
 * whose mapped bits and axes are cleared. read then merges each control's value into the target
 * its channel picks. The snapshot lambda, registered with the router, lets channels observe the
 * last report before a profile change without emitting. Public methods lock on the router.
 */
package com.taldevik.launcher.input

import kotlin.math.roundToInt

/**
 * Applies profile remapping to raw controller reports, rebuilding the button bits and axes of a copy
 * while the channels are not in their native identity.
 */
internal class TritonInputRouter(private val router: InputRouter) {
    /**
     * Indexed by InputControl.ordinal so read can look up each control's channel directly.
     */
    private val channels = InputControl.entries.map { router.channel(InputRole.PHYSICAL, it) }.toTypedArray()
    /**
     * Reused output array: the array returned by route is overwritten by the next remapped report.
     */
    private var buffer = ByteArray(45)
    private var last: ByteArray? = null
    /**
     * Does nothing before the first report or after release clears last.
     */
    private val snapshot = { last?.let { read(it, false) }; Unit }

    init { router.beforeProfileChange(snapshot) }

    fun route(data: ByteArray): ByteArray {
        synchronized(router) {
            // Shorter reports lack the button word or the axis fields up to offset 28, so they
            // pass through untouched.
            if (data.size < 45) return data
            last = data
            if (channels.all { it.nativeIdentity() }) return data
            if (buffer.size != data.size) buffer = ByteArray(data.size)
            data.copyInto(buffer)
            // Keeps only the top four bits, which no control maps to; LT at 0x8000000 is the
            // highest mapped bit.
            putBits(buffer, bits(data) and 0xF0000000u.toInt())
            // Zeroes the twelve shorts at offsets 5 through 27, including the click pads at 21 and
            // 27, so read can rebuild them by merging.
            for (offset in 5..27 step 2) putShort(buffer, offset, 0)
            read(data, true)
            return buffer
        }
    }

    /**
     * Axis controls read their field and button-only controls give 1 or 0. Stick Y is negated and
     * trackpad Y is not, and each write applies the target's own rule. With emit false the channel
     * only observes.
     */
    private fun read(data: ByteArray, emit: Boolean) {
        val pressed = bits(data)
        for (control in InputControl.entries) {
            val channel = channels[control.ordinal]
            val axisOffset = offset(control)
            val secondAxis = control.dimensions == 2
            val pushed = when {
                axisOffset != 0 -> axis(data, axisOffset)
                pressed and bit(control) != 0 -> 1f
                else -> 0f
            }
            val pushedY = if (secondAxis) {
                axis(data, axisOffset + 2) * if (control.isTrackpad) 1f else -1f
            } else 0f
            val click = control.isTrackpad && pressed and bit(control) != 0
            if (!emit) {
                channel.observe(pushed, pushedY, click)
                continue
            }
            val target = channel.update(pushed, pushedY, click) ?: continue
            val targetOffset = offset(target)
            if (targetOffset != 0) {
                val value = shortValue(pushed)
                if (target.dimensions == 2) {
                    val y = shortValue(pushedY * if (target.isTrackpad) 1f else -1f)
                    val current = short(buffer, targetOffset).toLong()
                    val currentY = short(buffer, targetOffset + 2).toLong()
                    val next = value.toLong()
                    val nextY = y.toLong()
                    // Two-axis targets keep the stronger source. An existing (100, 0) has squared
                    // length 10000 and a new (0, 200) has 40000, so the new pair replaces both
                    // axes.
                    if (next * next + nextY * nextY >= current * current + currentY * currentY) {
                        putShort(buffer, targetOffset, value)
                        putShort(buffer, targetOffset + 2, y)
                    }
                    if ((if (control.isTrackpad) click else pressed and bit(control) != 0)) {
                        putBits(buffer, bits(buffer) or bit(target))
                    }
                } else {
                    // One-axis targets keep the larger value; a pressed button source writes
                    // 32767.
                    if (value >= short(buffer, targetOffset)) putShort(buffer, targetOffset, value)
                    if (pressed and bit(control) != 0) putBits(buffer, bits(buffer) or bit(target))
                }
            } else if (pushed > 0.5f) {
                // Targets without an axis field only get their bit, once the source passes
                // halfway.
                putBits(buffer, bits(buffer) or bit(target))
            }
            // Click targets also carry a pressure short. A click source copies its own raw
            // pressure, and any other source writes full pressure past 0.5.
            if (target == InputControl.LEFT_CLICK || target == InputControl.RIGHT_CLICK) {
                val targetPad = if (target == InputControl.LEFT_CLICK) 21 else 27
                val sourcePad = when (control) {
                    InputControl.LEFT_CLICK -> 21
                    InputControl.RIGHT_CLICK -> 27
                    else -> 0
                }
                if (sourcePad != 0) putShort(buffer, targetPad, short(data, sourcePad))
                else if (pushed > 0.5f) putShort(buffer, targetPad, Short.MAX_VALUE.toInt())
            }
        }
    }

    fun release() {
        synchronized(router) {
            channels.forEach { it.release() }
            last = null
        }
    }

    fun close() {
        synchronized(router) {
            release()
            channels.forEach { it.close() }
            router.removeSnapshot(snapshot)
        }
    }

    /**
     * Bytes 1 to 4 form a little-endian button word; putBits writes it back in the same order.
     */
    private fun bits(data: ByteArray) = (data[1].toInt() and 255) or
        ((data[2].toInt() and 255) shl 8) or
        ((data[3].toInt() and 255) shl 16) or
        ((data[4].toInt() and 255) shl 24)

    private fun putBits(data: ByteArray, value: Int) {
        for (i in 0 until 4) data[i + 1] = (value ushr (i * 8)).toByte()
    }

    private fun short(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 255) or (data[offset + 1].toInt() shl 8)).toShort().toInt()

    /**
     * -32768 and 32767 map exactly to -1 and 1. shortValue inverts this and clamps overflow: 0.5
     * gives 16383.5, which rounds to 16384.
     */
    private fun axis(data: ByteArray, offset: Int): Float = short(data, offset).toFloat() /
        if (short(data, offset) < 0) 32768f else 32767f

    private fun shortValue(value: Float): Int = (value * if (value < 0f) 32768f else 32767f)
        .roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())

    private fun putShort(data: ByteArray, offset: Int, value: Int) {
        data[offset] = value.toByte()
        data[offset + 1] = (value shr 8).toByte()
    }

    companion object {
        private fun bit(c: InputControl) = when (c) {
            InputControl.A -> 0x001; InputControl.B -> 0x002; InputControl.X -> 0x004; InputControl.Y -> 0x008
            InputControl.QAM -> 0x010; InputControl.R3 -> 0x020; InputControl.START -> 0x040; InputControl.R4 -> 0x080
            InputControl.R5 -> 0x100; InputControl.RB -> 0x200; InputControl.DOWN -> 0x400; InputControl.RIGHT -> 0x800
            InputControl.LEFT -> 0x1000; InputControl.UP -> 0x2000; InputControl.SELECT -> 0x4000; InputControl.L3 -> 0x8000
            InputControl.GUIDE -> 0x10000; InputControl.L4 -> 0x20000; InputControl.L5 -> 0x40000; InputControl.LB -> 0x80000
            InputControl.RS -> 0x100000; InputControl.RIGHT_PAD -> 0x200000; InputControl.RIGHT_CLICK -> 0x400000
            InputControl.RT -> 0x800000; InputControl.LS -> 0x1000000; InputControl.LEFT_PAD -> 0x2000000
            InputControl.LEFT_CLICK -> 0x4000000; InputControl.LT -> 0x8000000
        }

        private fun offset(c: InputControl) = when (c) {
            InputControl.LT -> 5; InputControl.RT -> 7; InputControl.LS -> 9; InputControl.RS -> 13
            InputControl.LEFT_PAD -> 17; InputControl.RIGHT_PAD -> 23; else -> 0
        }
    }
}
