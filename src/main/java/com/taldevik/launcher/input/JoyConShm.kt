package com.taldevik.launcher.input

import android.util.Log
import com.taldevik.launcher.glasses.Quaternion
import com.taldevik.launcher.glasses.Vec3
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Writer for the shared Joy-Con pose file. Layout version 3, little-endian:
 *
 *  - 0 magic u32, 4 version u32, 8 seq u32 (odd = write in progress), 12 reserved,
 *    then one 104-byte slot per side at 16 + side * 104:
 *      +0   flags u32 (bit0 connected, bit1 charging),
 *      +4   buttons u32,
 *      +8   rotW, +12 rotX, +16 rotY, +20 rotZ,
 *      +24  rate x,y,z, +36 stickX, +40 stickY,
 *      +44  battery (<0 unknown),
 *      +48  recenter u32, +56 timeNs u64,
 *      +64  displacement x,y,z, +76 velocity x,y,z, +88 inertial x,y,z, +100 u32 = 0.
 *  - 224 bytes in total.
 */
class JoyConShm private constructor(
    private val file: RandomAccessFile,
    private val map: MappedByteBuffer,
    private val fence: () -> Unit,
) {
    /**
     * An odd stored value means a writer stopped mid-write. Rounding up to even keeps begin()
     * producing odd and end() even. Int overflow keeps the parity alternating.
     */
    private var seq: Int =
        map.getInt(SEQ).let { if ((it and 1) == 1) it + 1 else it }

    /**
     * Magic, version and both zeroed slots are written under one seqlock cycle.
     */
    init {
        begin()
        map.putInt(MAGIC_AT, MAGIC)
        map.putInt(VERSION_AT, VERSION)
        // 16 up to 224 in 4-byte steps zeroes both 104-byte slots.
        for (offset in HANDS until SIZE step 4) {
            map.putInt(offset, 0)
        }
        end()
    }

    class Hand(
        val connected: Boolean,
        val charging: Boolean = false,
        val buttons: Int = 0,
        val rotation: Quaternion = Quaternion.IDENTITY,
        val rate: Vec3 = Vec3(0f, 0f, 0f),
        val displacement: Vec3 = Vec3(0f, 0f, 0f),
        val velocity: Vec3 = Vec3(0f, 0f, 0f),
        val inertial: Vec3 = Vec3(0f, 0f, 0f),
        val stickX: Float = 0f,
        val stickY: Float = 0f,
        val battery: Float = -1f,
        val recenter: Int = 0,
        val timeNs: Long = 0L,
    )

    /** Publishes one hand's state under the seqlock. */
    fun write(side: Int, hand: Hand) {
        /**
         * Only sides 0 and 1 fit. Side 2 starts at 224, so its puts throw
         * IndexOutOfBoundsException.
         */
        val base = HANDS + side * HAND_SIZE
        /**
         * Every field goes between begin() and end(), so a reader whose seq is odd or changed must
         * retry.
         */
        begin()
        map.putInt(base + 0, (if (hand.connected) CONNECTED else 0) or
                (if (hand.charging) CHARGING else 0))
        map.putInt(base + 4, hand.buttons)
        map.putFloat(base + 8, hand.rotation.w)
        map.putFloat(base + 12, hand.rotation.x)
        map.putFloat(base + 16, hand.rotation.y)
        map.putFloat(base + 20, hand.rotation.z)
        map.putFloat(base + 24, hand.rate.x)
        map.putFloat(base + 28, hand.rate.y)
        map.putFloat(base + 32, hand.rate.z)
        map.putFloat(base + 36, hand.stickX)
        map.putFloat(base + 40, hand.stickY)
        map.putFloat(base + 44, hand.battery)
        map.putInt(base + 48, hand.recenter)
        // Bytes 52..56 remain zero.
        map.putLong(base + 56, hand.timeNs)
        map.putFloat(base + 64, hand.displacement.x)
        map.putFloat(base + 68, hand.displacement.y)
        map.putFloat(base + 72, hand.displacement.z)
        map.putFloat(base + 76, hand.velocity.x)
        map.putFloat(base + 80, hand.velocity.y)
        map.putFloat(base + 84, hand.velocity.z)
        map.putFloat(base + 88, hand.inertial.x)
        map.putFloat(base + 92, hand.inertial.y)
        map.putFloat(base + 96, hand.inertial.z)
        /**
         * The trailing word is rewritten so the whole slot is defined.
         */
        map.putInt(base + 100, 0)
        end()
    }

    fun close() {
        // Mark both hands disconnected before closing the file.
        write(0, Hand(false))
        write(1, Hand(false))
        // A failure to close is ignored.
        runCatching { file.close() }
    }

    // Seqlock: the sequence number is odd while a write is in progress.
    private fun begin() { map.putInt(SEQ, ++seq); fence() }
    private fun end() { fence(); map.putInt(SEQ, ++seq) }

    companion object {
        const val FILE = "taldevik-joycon"
        const val SIZE = 224

        private const val MAGIC_AT = 0
        private const val MAGIC = 0x4E434A44
        private const val VERSION = 3
        private const val SEQ = 8
        private const val HANDS = 16
        private const val HAND_SIZE = 104
        private const val CONNECTED = 1
        private const val CHARGING = 2

        /** Maps [path], creating it if needed; returns null and logs when that fails. */
        fun open(
            path: File,
            fence: () -> Unit = FakeInputWriter::storeFence,
        ): JoyConShm? = runCatching {
            // The mkdirs result is ignored. A missing directory surfaces as a failure to open the
            // file.
            path.parentFile?.mkdirs()
            val file = RandomAccessFile(path, "rw")
            try {
                // Existing bytes within 224 are kept, so the constructor can pick up the stored
                // seq.
                file.setLength(SIZE.toLong())
                val map = file.channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE.toLong())
                // Must precede construction, because the constructor reads SEQ through this byte
                // order.
                map.order(ByteOrder.LITTLE_ENDIAN)
                JoyConShm(file, map, fence)
            } catch (exception: Exception) {
                file.close()
                throw exception
            }
        }.onFailure { Log.w("JoyConVr", "Joy-Con pose file unavailable: $path", it) }.getOrNull()

        private const val VERSION_AT = 4
    }
}
