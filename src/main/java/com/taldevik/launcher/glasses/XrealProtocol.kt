/*
 * Frames XREAL control and report traffic on a byte stream. read pulls one length-prefixed frame,
 * sample turns a report frame into a checked gyro and accelerometer reading, and request/response
 * build a command and match its reply by transaction number. acknowledged and numeric classify the
 * reply payload. No state is kept between calls, so pairing each request with its reply is up to
 * the caller.
 */
package com.taldevik.launcher.glasses

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object XrealProtocol {
    const val HOST = ""
    const val CONTROL_PORT = 52999
    const val REPORT_PORT = 52998

    const val GET_DISPLAY = 0x275e
    const val SET_DISPLAY = 0x275f
    const val GET_INPUT = 0x2821
    const val SET_INPUT = 0x2822
    const val SET_BRIGHTNESS = 0x271c
    const val SET_DIMMER = 0x2727
    const val REPORT = 0x2836

    data class Frame(val command: Int, val body: ByteArray)
    data class Sample(val timeNs: Long, val gyro: Vec3, val accel: Vec3)

    fun read(input: InputStream): Frame {
        /**
         * One three-second deadline covers both header and body, and it is only checked between
         * reads.
         */
        val deadline = System.nanoTime() + 3_000_000_000
        val header = ByteArray(6)
        input.readFully(header, deadline)
        /**
         * Header bytes 0–1 hold the command and bytes 2–5 the body length, both big-endian. A bad
         * length is rejected before the body buffer is allocated.
         */
        val length = ByteBuffer.wrap(header, 2, 4).int
        if (length !in 0..MAX_BODY) throw IOException("Invalid XREAL frame length: $length")
        return Frame(((header[0].toInt() and 255) shl 8) or (header[1].toInt() and 255), ByteArray(length).also { input.readFully(it, deadline) })
    }

    private fun InputStream.readFully(bytes: ByteArray, deadline: Long) {
        var offset = 0
        while (offset < bytes.size) {
            if (System.nanoTime() > deadline) throw IOException("XREAL frame timed out")
            val count = read(bytes, offset, bytes.size - offset)
            when {
                count < 0 -> throw EOFException("XREAL stream closed mid-frame")
                // A zero-byte read counts as a failure rather than being retried, so the loop
                // cannot spin.
                count == 0 -> throw IOException("XREAL stream made no progress")
                else -> offset += count
            }
        }
    }

    fun sample(frame: Frame): Sample? {
        // Only a 128-byte REPORT body is parsed. Unlike the header it is little-endian, and the
        // int at offset 24 must equal 11.
        if (frame.command != REPORT || frame.body.size != 128) return null
        val data = ByteBuffer.wrap(frame.body).order(ByteOrder.LITTLE_ENDIAN)
        if (data.getInt(24) != 11) return null
        val timestamp = data.getLong(8)
        val gyro = Vec3(data.getFloat(28), data.getFloat(32), data.getFloat(36))
        val accel = Vec3(data.getFloat(40), data.getFloat(44), data.getFloat(48))
        // Drops readings with a non-positive timestamp, a NaN or infinite axis, a gyro axis beyond
        // ±100 or an accel axis beyond ±200.
        return if (timestamp > 0 && valid(gyro, 100f) && valid(accel, 200f)) Sample(timestamp, gyro, accel) else null
    }

    private fun valid(v: Vec3, limit: Float) = listOf(v.x, v.y, v.z).all { !it.isInfinite() && !it.isNaN() && abs(it) <= limit }

    fun request(command: Int, transaction: Int, value: Int? = null): ByteArray {
        require(transaction > 0)
        require(value == null || value in 0..127)
        val payload = if (value == null) byteArrayOf(0x18, 0) else byteArrayOf(0x1a, 2, 8, value.toByte())
        // The length field counts the transaction plus the payload, so a query gives 12 bytes with
        // length 6 and a set gives 14 bytes with length 8.
        return ByteBuffer.allocate(10 + payload.size)
            .putShort(command.toShort())
            .putInt(payload.size + 4)
            .putInt(transaction or Int.MIN_VALUE)
            .put(payload)
            .array()
    }

    fun response(frame: Frame, command: Int, transaction: Int): ByteArray? {
        // The reply body starts with a big-endian int that must equal transaction, and the rest is
        // the payload.
        if (frame.command != command || frame.body.size < 4 || ByteBuffer.wrap(frame.body).int != transaction) return null
        return frame.body.copyOfRange(4, frame.body.size)
    }

    fun acknowledged(payload: ByteArray) = payload.isEmpty()

    fun numeric(payload: ByteArray): Int? =
        if (payload.size == 4 && payload[0] == 0x22.toByte() && payload[1] == 2.toByte() && payload[2] == 0x10.toByte() && payload[3] in 0..127) payload[3].toInt() else null

    const val MAX_BODY = 65536
}
