package com.taldevik.launcher.input

import kotlin.math.min

/**
 * A decoder for a HID mouse input report, built from a parsed report descriptor.
 *
 * Holds the bit position of each known mouse input (buttons, axes, wheel) within its report and
 * extracts it from a received report.
 */
class HidMouseReport(
    val reportId: Int,
    private val buttons: List<Field?>,
    private val x: Field,
    private val y: Field,
    private val wheel: Field?,
) {
    /**
     * Bit i of buttons is button i + 1.
     */
    data class State(val buttons: Int, val dx: Int, val dy: Int, val wheel: Int)

    /** Decode [length] report bytes; null when empty or not the mouse report. */
    fun decode(report: ByteArray, length: Int): State? {
        val body: Int
        if (reportId == 0) {
            body = 0
        } else {
            // A nonzero report ID is carried in the first byte, so field bit positions start 8
            // bits later.
            if (length < 1 || (report[0].toInt() and 0xFF) != reportId) return null
            body = 8
        }
        var pressed = 0
        for (i in buttons.indices) {
            val field = buttons[i] ?: continue
            if (field.read(report, length, body) != 0) pressed = pressed or (1 shl i)
        }
        return State(
            pressed,
            x.read(report, length, body),
            y.read(report, length, body),
            wheel?.read(report, length, body) ?: 0,
        )
    }

    /** Extracts one input's bits from a report, sign-extending signed fields. */
    class Field(private val bit: Int, private val size: Int, private val signed: Boolean) {
        fun read(report: ByteArray, length: Int, base: Int): Int {
            var value = 0
            val bits = min(size, 32)
            for (i in 0 until bits) {
                val p = bit + base + i
                // Bits past the received length read as zero.
                if (p / 8 >= length) break
                if ((report[p / 8].toInt() shr (p % 8)) and 1 != 0) value = value or (1 shl i)
            }
            // Example: an 8-bit field holding 0xFE reads 254, minus 256 gives -2. A 32-bit field
            // is already signed as an Int.
            if (signed && size in 1..31 && (value and (1 shl (size - 1))) != 0) {
                value -= (1 shl size)
            }
            return value
        }
    }

    private class Placed(val reportId: Int, val field: Field)

    /** HID parser Global item state; saved and restored on Push/Pop. */
    private data class Global(
        var usagePage: Int = 0,
        var logicalMin: Int = 0,
        var reportSize: Int = 0,
        var reportCount: Int = 0,
        var reportId: Int = 0,
    )

    companion object {
        // Packed usages: page << 16 | id, covering the inputs decoded above.
        private const val MOUSE = 0x00010002
        private const val X = 0x00010030
        private const val Y = 0x00010031
        private const val WHEEL = 0x00010038
        private const val BUTTON_PAGE = 0x09
        private const val MAX_BUTTONS = 8
        private const val MAX_REPORT_COUNT = 0x1000
        private const val MAX_FIELD_BITS = 32

        /** The boot-protocol layout: buttons bits 0-2, then 8-bit x (offset 8) and y (offset 16). */
        val BOOT = HidMouseReport(
            reportId = 0,
            buttons = List(3) { Field(it, 1, signed = false) },
            x = Field(8, 8, signed = true),
            y = Field(16, 8, signed = true),
            wheel = null,
        )

        /**
         * Parse [descriptor] to the mouse report layout, or null when it doesn't define a usable
         * relative mouse (absolute pointers, or no Mouse usage found). Rejects layouts with
         * oversized field widths or report counts.
         */
        fun parse(descriptor: ByteArray): HidMouseReport? {
            var global = Global()
            val stack = ArrayDeque<Global>()
            val usages = ArrayList<Int>()
            var usageMin = -1
            var usageMax = -1
            val topUsage = HashMap<Int, Int>()
            val fields = HashMap<Int, Placed>()
            var mouseDepth = -1
            var depth = 0
            var mouseClosed = false
            var i = 0
            while (i < descriptor.size) {
                val header = descriptor[i].toInt() and 0xFF
                // A long item is the 0xFE byte, a data-size byte, a tag byte, then the data.
                if (header == 0xFE) { // long item — unused, skip its payload
                    if (i + 1 >= descriptor.size) break
                    i += 3 + (descriptor[i + 1].toInt() and 0xFF)
                    continue
                }
                // The low two bits give the data size; code 3 means 4 bytes.
                val dataSize = intArrayOf(0, 1, 2, 4)[header and 3]
                // A truncated item ends parsing; the fields found so far are still used.
                if (i + 1 + dataSize > descriptor.size) break
                var value = 0
                for (b in 0 until dataSize) {
                    value = value or ((descriptor[i + 1 + b].toInt() and 0xFF) shl (b * 8))
                }
                val signed = when (dataSize) {
                    1 -> value.toByte().toInt()
                    2 -> value.toShort().toInt()
                    else -> value
                }
                val tag = header shr 4
                when ((header shr 2) and 3) {
                    1 -> when (tag) { // Global
                        0x0 -> global.usagePage = value
                        0x1 -> global.logicalMin = signed
                        0x7 -> global.reportSize = value
                        0x8 -> global.reportId = value
                        0x9 -> global.reportCount = value
                        // Push saves a copy; Pop on an empty stack keeps the current state.
                        0xA -> stack.addLast(global.copy())
                        0xB -> stack.removeLastOrNull()?.let { global = it }
                    }
                    0 -> if (tag == 0x8) { // Main Input
                        if (global.reportSize !in 0..MAX_FIELD_BITS) return null
                        if (global.reportCount !in 0..MAX_REPORT_COUNT) return null
                        // Running bit offset for each report ID, so each report's fields are
                        // placed independently.
                        val offset = topUsage[global.reportId] ?: 0
                        val isConst = value and 0x01 != 0
                        val isVariable = value and 0x02 != 0
                        val isRelative = value and 0x04 != 0
                        // Only variable inputs inside the first Mouse collection are recorded, and
                        // axes and wheel only when relative; absolute X and Y never are, so parse()
                        // then returns null.
                        if (mouseDepth >= 0 && !mouseClosed && !isConst && isVariable) {
                            for (r in 0 until global.reportCount) {
                                val usage = parseUsage(usages, usageMin, usageMax, r)
                                if (usage < 0) break
                                val field = Placed(
                                    global.reportId,
                                    Field(offset + r * global.reportSize, global.reportSize, global.logicalMin < 0),
                                )
                                // On the Button page the usage ID is the button number; only
                                // buttons 1 to 8 are kept.
                                val page = if ((usage ushr 16) == BUTTON_PAGE) usage and 0xFFFF else 0
                                when {
                                    // The first input defining a usage wins.
                                    usage == X || usage == Y || usage == WHEEL -> if (isRelative) fields.putIfAbsent(usage, field)
                                    page in 1..MAX_BUTTONS -> fields.putIfAbsent(usage, field)
                                }
                            }
                        }
                        // The offset advances for every Input, including constant padding and
                        // unrecorded fields.
                        topUsage[global.reportId] = offset + global.reportSize * global.reportCount
                    } else if (tag == 0xA) { // Main Collection
                        depth++
                        if (mouseDepth < 0 && value == 1 && parseUsage(usages, usageMin, usageMax, 0) == MOUSE) {
                            mouseDepth = depth
                        }
                    } else if (tag == 0xC) { // Main End Collection
                        // Inputs after the mouse collection closes are ignored.
                        if (depth == mouseDepth) mouseClosed = true
                        depth--
                    }
                    2 -> {
                        // Local; short usages take the current usage page
                        val usage = if (dataSize != 4) value or (global.usagePage shl 16) else value
                        when (tag) {
                            0x0 -> usages += usage
                            0x1 -> usageMin = usage
                            0x2 -> usageMax = usage
                        }
                    }
                }
                // Local usages apply only to the next Main item, so they reset after each one.
                if ((header shr 2) and 3 == 0) {
                    usages.clear()
                    usageMin = -1
                    usageMax = -1
                }
                i += 1 + dataSize
            }
            val x = fields[X] ?: return null
            val y = fields[Y] ?: return null
            // Keep only fields in the same report as x.
            fun sameReport(placed: Placed?) = placed?.takeIf { it.reportId == x.reportId }
            val y2 = sameReport(y) ?: return null
            // Gaps stay null so list index still matches button number; only trailing empty slots
            // are dropped.
            val reportButtons = List(MAX_BUTTONS) { index -> sameReport(fields[BUTTON_PAGE shl 16 or (index + 1)])?.field }
                .dropLastWhile { it == null }
            return HidMouseReport(x.reportId, reportButtons, x.field, y2.field, sameReport(fields[WHEEL])?.field)
        }

        // A usage list is indexed and repeats its last entry past the end; a min/max range steps
        // linearly and clamps at the maximum. -1 when no usage is defined.
        private fun parseUsage(usages: List<Int>, usageMin: Int, usageMax: Int, i: Int): Int {
            if (usages.isNotEmpty()) {
                return if (i in usages.indices) usages[i] else usages.last()
            }
            if (usageMin < 0 || usageMax < usageMin) return -1
            // Example: min 1, max 3, index 5 gives 3.
            return min(usageMin + i, usageMax)
        }
    }
}
