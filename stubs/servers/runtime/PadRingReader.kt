// Stands in for the guest's input shim, which reads the virtual input devices the session writes
// (input.FakeInputWriter): the ring file `taldevik-input<slot>` under the session's dev/input,
// a "TDIN" header (kind, pad type, connected, low latency, head at byte 24) and from byte 64 a ring
// of 1024 evdev events of 8 bytes (type u16, code u16, value s32), little endian.
package stubs.runtime

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PadRingReader(private val file: File) {
    data class Event(val type: Int, val code: Int, val value: Int)

    constructor(devInput: File, slot: Int) : this(File(devInput, "taldevik-input$slot"))

    private fun header(): ByteBuffer? = file.takeIf { it.isFile }
        ?.let { ByteBuffer.wrap(it.readBytes()).order(ByteOrder.LITTLE_ENDIAN) }
        ?.takeIf { it.capacity() >= EVENTS && it.getInt(0) == MAGIC }

    /** Events written so far (the ring's head). */
    fun head(): Int = header()?.getInt(24) ?: 0

    fun lowLatency(): Boolean = header()?.getInt(20) == 1

    /** The events written since [mark] (a head read earlier); the last [RING] at most. */
    fun events(mark: Int = 0): List<Event> {
        val b = header() ?: return emptyList()
        val head = b.getInt(24)
        return (maxOf(mark, head - RING) until head).map {
            val at = EVENTS + (it % RING) * 8
            Event(b.getShort(at).toInt() and 0xffff, b.getShort(at + 2).toInt() and 0xffff, b.getInt(at + 4))
        }
    }

    /** The values written for evdev key [code] (1 down, 0 up) since [mark]. */
    fun key(code: Int, mark: Int = 0): List<Int> = events(mark).filter { it.type == 1 && it.code == code }.map { it.value }

    /** The values written for axis [code] since [mark]. */
    fun abs(code: Int, mark: Int = 0): List<Int> = events(mark).filter { it.type == 3 && it.code == code }.map { it.value }

    /** The relative motions written since [mark]. */
    fun rel(mark: Int = 0): List<Event> = events(mark).filter { it.type == 2 }

    companion object {
        const val MAGIC = 0x4e494454
        const val EVENTS = 64
        const val RING = 1024
        const val BTN_SOUTH = 0x130
        const val BTN_MODE = 0x13c
    }
}
