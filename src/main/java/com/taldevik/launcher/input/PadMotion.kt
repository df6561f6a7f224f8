package com.taldevik.launcher.input

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.Surface
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * The phone's motion sensors as the Deck pad's gyro: gyroscope and accelerometer readings,
 * turned from the phone's axes into the screen's (by [rotation], a Surface.ROTATION_ value),
 * are published in a shared file the guest's pad reads.
 *
 * File `.wayland-rt/taldevik-padmotion`, little endian: 0 magic u32, 4 version u32, 8 seq u32
 * (odd while a write is in progress), 12 reserved, 16 timeNs u64, 24 gyro x,y,z (rad/s),
 * 36 accel x,y,z (m/s²); 48 bytes.
 */
class PadMotion(context: Context, private val rotation: () -> Int) : SensorEventListener {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val file = File(context.filesDir, ".wayland-rt/taldevik-padmotion")
    private var map: MappedByteBuffer? = null
    private var seq = 0
    private var running = false
    private val gyro = FloatArray(3)
    private val accel = FloatArray(3)

    fun start() {
        if (running) return
        val manager = sensors ?: return
        if (!open()) return
        running = true
        manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        if (!running) return
        running = false
        sensors?.unregisterListener(this)
        // Zero motion, so the pad does not keep turning.
        gyro.fill(0f)
        publish(0L)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val target = when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> gyro
            Sensor.TYPE_ACCELEROMETER -> accel
            else -> return
        }
        toScreen(event.values, target)
        publish(event.timestamp)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    /** The phone's x/y axes turned with the screen, so "right" stays right on screen. */
    private fun toScreen(v: FloatArray, out: FloatArray) {
        val (x, y) = when (rotation()) {
            Surface.ROTATION_90 -> -v[1] to v[0]
            Surface.ROTATION_180 -> -v[0] to -v[1]
            Surface.ROTATION_270 -> v[1] to -v[0]
            else -> v[0] to v[1]
        }
        out[0] = x; out[1] = y; out[2] = v[2]
    }

    private fun open(): Boolean {
        if (map != null) return true
        return runCatching {
            file.parentFile?.mkdirs()
            RandomAccessFile(file, "rw").use { raf ->
                raf.setLength(SIZE.toLong())
                val m = raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE.toLong())
                m.order(ByteOrder.LITTLE_ENDIAN)
                m.putInt(0, MAGIC)
                m.putInt(4, VERSION)
                seq = m.getInt(8).let { if (it and 1 == 1) it + 1 else it }
                map = m
            }
            true
        }.getOrElse {
            Log.w("PadMotion", "could not open ${file.path}: $it")
            false
        }
    }

    private fun publish(timeNs: Long) {
        val m = map ?: return
        seq++
        m.putInt(8, seq)
        FakeInputWriter.storeFence()
        m.putLong(16, timeNs)
        for (i in 0..2) m.putFloat(24 + i * 4, gyro[i])
        for (i in 0..2) m.putFloat(36 + i * 4, accel[i])
        FakeInputWriter.storeFence()
        seq++
        m.putInt(8, seq)
    }

    private companion object {
        const val MAGIC = 0x4d445054 // "TPDM"
        const val VERSION = 1
        const val SIZE = 48
    }
}
