/*
 * Builds and decodes the glasses' binary packets. Each packet is an 8-byte little-endian header
 * (preamble, message id, payload length and a 16-bit byte-sum checksum) followed by up to 56
 * payload bytes. Outgoing commands are built by packet, and imuControl is a checked wrapper around
 * it. Incoming bytes go through parse first, and the resulting Frame is then passed to reply, pose
 * or raw, depending on whether it answers a request or carries an IMU event. Decoders return null
 * for malformed input instead of throwing, so callers can drop bad frames and keep reading.
 */
package com.taldevik.launcher.glasses

import kotlin.math.sqrt

object VitureV2Protocol {
    const val HEADER_SIZE = 8
    const val PACKET_SIZE = 64
    /**
     * A reply's message id is the request id plus this offset, masked to 16 bits, so
     * MSG_GET_SERIAL 0x3002 is answered by 0x5002.
     */
    const val RESPONSE_OFFSET = 0x2000
    const val MSG_GET_SERIAL = 0x3002
    const val MSG_GET_VERSION = 0x3003
    const val MSG_GET_BRIGHTNESS = 0x3122
    const val MSG_GET_DUTY_CYCLE = 0x3125
    const val MSG_GET_VOLUME = 0x3201
    const val MSG_GET_WEAR = 0x3321
    const val MSG_IMU_CONTROL = 0x0301
    const val MSG_GET_DISPLAY = 0x3141
    const val EVENT_POSE = 0x7308
    const val EVENT_RAW = 0x7309

    const val STREAM_OFF = 0
    const val STREAM_POSE = 1
    const val STREAM_RAW = 2

    private const val MAX_PAYLOAD_SIZE = PACKET_SIZE - HEADER_SIZE
    private const val PREAMBLE = 0x0010

    /**
     * wireValue is the byte sent in the IMU control payload; hz is read only by imuControl to cap
     * the pose stream.
     */
    enum class Rate(
        val wireValue: Int,
        val hz: Int
    ) {
        HZ_60(0, 60),
        HZ_90(1, 90),
        HZ_120(2, 120),
        HZ_240(3, 240),
        HZ_500(4, 500),
        HZ_1000(5, 1000)
    }

    class Frame(
        val msgId: Int,
        val payload: ByteArray
    )

    class Reply(
        val status: Int,
        val body: ByteArray
    ) {
        /**
         * status is the first reply payload byte, and only zero counts as success.
         */
        val success: Boolean get() = status == 0
    }

    /**
     * quaternion is stored in x, y, z, w order and rescaled to unit length; unknown holds payload
     * bytes 0 to 3 read as an unsigned integer.
     */
    class Pose(
        val deviceTick: Long,
        val quaternion: FloatArray,
        val unknown: Long
    )

    class RawSample(
        val deviceTick: Long,
        val gyroRadPerSec: FloatArray,
        val accelG: FloatArray,
        val payload: ByteArray
    )

    /**
     * Ids outside 16 bits or payloads over 56 bytes fail through require. The result is exactly
     * header plus payload and is not padded to 64 bytes.
     */
    fun packet(
        msgId: Int,
        payload: ByteArray = ByteArray(0)
    ): ByteArray {
        require(msgId in 0 until 65536)
        require(payload.size <= MAX_PAYLOAD_SIZE)
        return ByteArray(HEADER_SIZE + payload.size).also { result ->
            putU16(result, 0, PREAMBLE)
            putU16(result, 2, msgId)
            putU16(result, 4, payload.size)
            putU16(result, 6, checksum(payload, 0, payload.size))
            payload.copyInto(result, HEADER_SIZE)
        }
    }

    fun imuControl(
        streams: Int,
        rate: Rate = Rate.HZ_120
    ): ByteArray {
        // For example, imuControl(STREAM_POSE, HZ_120) sends payload [1, 2] and yields 10 00 01 03
        // 02 00 03 00 01 02. Pose streams above 240 Hz are rejected, and STREAM_OFF always sends
        // rate byte 0.
        require(streams == STREAM_OFF || streams == STREAM_POSE || streams == STREAM_RAW)
        require(streams != STREAM_POSE || rate.hz <= 240)
        val selectedRate = if (streams == STREAM_OFF) 0 else rate.wireValue
        return packet(MSG_IMU_CONTROL, byteArrayOf(streams.toByte(), selectedRate.toByte()))
    }

    fun parse(
        buffer: ByteArray,
        size: Int = buffer.size
    ): Frame? {
        // size lets a caller pass a reused read buffer in which only the first size bytes are
        // valid. Bytes after the declared payload length are ignored.
        if (size < HEADER_SIZE || size > PACKET_SIZE || size > buffer.size) return null
        if (u16(buffer, 0) != PREAMBLE) return null
        val payloadSize = u16(buffer, 4)
        if (payloadSize > size - HEADER_SIZE) return null
        // The checksum covers only the payload, never the header.
        if (checksum(buffer, HEADER_SIZE, payloadSize) != u16(buffer, 6)) return null
        return Frame(u16(buffer, 2), buffer.copyOfRange(HEADER_SIZE, HEADER_SIZE + payloadSize))
    }

    fun reply(
        frame: Frame,
        requestMsgId: Int
    ): Reply? {
        if (requestMsgId !in 0 until 65536 || frame.msgId != ((requestMsgId + RESPONSE_OFFSET) and 0xffff)) return null
        if (frame.payload.isEmpty()) return null
        // The status byte is stripped, so a one-byte payload gives an empty body.
        return Reply(u8(frame.payload[0]), frame.payload.copyOfRange(1, frame.payload.size))
    }

    fun pose(frame: Frame): Pose? {
        if (frame.msgId != EVENT_POSE || frame.payload.size != 24) return null
        val w = readFloat(frame.payload, 8)
        val x = readFloat(frame.payload, 12)
        val y = readFloat(frame.payload, 16)
        val z = readFloat(frame.payload, 20)
        if (!w.isFinite() || !x.isFinite() || !y.isFinite() || !z.isFinite()) return null
        val length =
            sqrt(
                w.toDouble() * w.toDouble() + x.toDouble() * x.toDouble() +
                    y.toDouble() * y.toDouble() + z.toDouble() * z.toDouble()
            )
        // Quaternions whose length is more than 10% away from 1 are rejected, and the rest are
        // divided by that length. For example, z = 1.05 with the other components 0 gives scale
        // 1.05 and a stored z of 1.0.
        if (length !in 0.9..1.1) return null
        val scale = length.toFloat()
        return Pose(
            deviceTick = u32(frame.payload, 4),
            quaternion = floatArrayOf(x / scale, y / scale, z / scale, w / scale),
            unknown = u32(frame.payload, 0)
        )
    }

    fun raw(frame: Frame): RawSample? {
        // Layout: tick at offset 4, three gyro floats at 10, 14 and 18, and three accel floats at
        // 22, 26 and 30. The whole 56-byte payload is copied so callers can read the other fields.
        if (frame.msgId != EVENT_RAW || frame.payload.size != 56) return null
        val gyro =
            floatArrayOf(
                readFloat(frame.payload, 10),
                readFloat(frame.payload, 14),
                readFloat(frame.payload, 18)
            )
        val accel =
            floatArrayOf(
                readFloat(frame.payload, 22),
                readFloat(frame.payload, 26),
                readFloat(frame.payload, 30)
            )
        if (gyro.any { !it.isFinite() } || accel.any { !it.isFinite() }) return null
        return RawSample(
            deviceTick = u32(frame.payload, 4),
            gyroRadPerSec = gyro,
            accelG = accel,
            payload = frame.payload.copyOf()
        )
    }

    /**
     * Sums the unsigned bytes and keeps the low 16 bits, so [0xff, 0x02] gives 0x0101.
     */
    private fun checksum(
        buffer: ByteArray,
        offset: Int,
        size: Int
    ): Int = (offset until offset + size).sumOf { u8(buffer[it]) }.and(0xffff)

    private fun u8(value: Byte): Int = value.toInt().and(0xff)

    private fun u16(
        buffer: ByteArray,
        offset: Int
    ): Int = u8(buffer[offset]) or (u8(buffer[offset + 1]) shl 8)

    /**
     * Little-endian; returned as a Long so values above 0x7fffffff stay positive.
     */
    private fun u32(
        buffer: ByteArray,
        offset: Int
    ): Long = u16(buffer, offset).toLong() or (u16(buffer, offset + 2).toLong() shl 16)

    /**
     * Reinterprets the four bytes' bits as an IEEE-754 float rather than converting the number.
     */
    private fun readFloat(
        buffer: ByteArray,
        offset: Int
    ): Float = Float.fromBits(u32(buffer, offset).toInt())

    private fun putU16(
        buffer: ByteArray,
        offset: Int,
        value: Int
    ) {
        // The low byte is written first, and bits above 16 are dropped.
        buffer[offset] = value.toByte()
        buffer[offset + 1] = (value ushr 8).toByte()
    }
}
