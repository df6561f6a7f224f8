package com.taldevik.launcher.session

import com.taldevik.launcher.ui.PortTraffic
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Telemetría desde juegos de coches por UDP. Soporta tres formatos simples:
 * Codemasters, Forza "Data Out" y LFS OutGauge. Escucha en localhost.
 */
object GameTelemetry {
    const val CODEMASTERS_PORT = 20777
    const val FORZA_PORT = 5300
    const val OUTGAUGE_PORT = 4444
    val PORTS = listOf(CODEMASTERS_PORT, FORZA_PORT, OUTGAUGE_PORT)
    /**
     * Only loopback is used, so only packets from the same device are expected.
     */
    val LISTEN_ADDRESS: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    // Bits de luces del tablero (OutGauge).
    const val DL_SHIFT = 1
    const val DL_HANDBRAKE = 4
    const val DL_PITSPEED = 8
    const val DL_TC = 16
    const val DL_ABS = 1024

    /**
     * ByteBuffer's absolute reads beyond the length limit throw, and runCatching turns any short
     * or malformed read into null rather than an exception.
     */
    /**
     * Listens on [port] until the coroutine is cancelled, counting datagrams in [traffic] and
     * handing every parsed one to [onPacket]. Returns false at once when the port can't be bound.
     */
    internal suspend fun listen(port: Int, traffic: PortTraffic, onPacket: (Telemetry) -> Unit): Boolean {
        val socket = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                // A short timeout lets the loop notice cancellation.
                soTimeout = 500
                bind(InetSocketAddress(LISTEN_ADDRESS, port))
            }
        }.getOrNull() ?: return false
        socket.use { sock ->
            val buf = ByteArray(2048)
            val packet = DatagramPacket(buf, buf.size)
            while (currentCoroutineContext().isActive) {
                try {
                    packet.length = buf.size
                    sock.receive(packet)
                    val parsed = parse(port, buf, packet.length)
                    traffic.packets++
                    traffic.length = packet.length
                    traffic.readable = parsed != null
                    if (parsed != null) onPacket(parsed)
                } catch (_: SocketTimeoutException) {
                } catch (_: IOException) {
                    break
                }
            }
        }
        return true
    }

    fun parse(port: Int, data: ByteArray, length: Int): Telemetry? = runCatching {
        // All three formats are read little-endian.
        val b = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        when (port) {
            CODEMASTERS_PORT -> codemasters(b, length)
            FORZA_PORT -> forza(b, length)
            OUTGAUGE_PORT -> outGauge(b, length)
            else -> null
        }
    }.getOrNull()

    // Índices de los float32 del paquete Codemasters (byte = índice × 4).
    private const val CM_LAP_TIME = 1
    private const val CM_SPEED = 7
    private const val CM_THROTTLE = 29
    private const val CM_STEER = 30
    private const val CM_BRAKE = 31
    private const val CM_GEAR = 33
    private const val CM_G_LAT = 34
    private const val CM_G_LON = 35
    private const val CM_LAP = 36
    private const val CM_RPM = 37
    private const val CM_MIN_FLOATS = 38
    private const val CM_POSITION = 39
    private const val CM_FUEL = 45
    private const val CM_FUEL_CAPACITY = 46
    private const val CM_LAPS = 60
    private const val CM_LAST_LAP = 62
    private const val CM_MAX_RPM = 63

    // Codemasters: floats little-endian leídos por índice; los índices fuera del paquete valen 0.
    internal fun codemasters(b: ByteBuffer, length: Int): Telemetry? {
        // 38 floats × 4 = 152 bytes minimum.
        if (length < CM_MIN_FLOATS * 4) return null  // mínimo: CM_MIN_FLOATS floats
        val floats = length / 4
        // Packets between 152 bytes and the full layout still parse. Fields past the end read as
        // 0, so position, fuel, last lap and max rpm become null through their takeIf checks.
        fun f(index: Int): Float = if (index < floats) b.getFloat(index * 4) else 0f

        val gearRaw = f(CM_GEAR).toInt()
        val gear = when {
            gearRaw == 0 -> "N"
            gearRaw < 0 -> "R"   // negativo o 10 = reversa
            // 10 is also a reverse code, alongside negative values.
            gearRaw == 10 -> "R"
            else -> gearRaw.toString()
        }
        // 25 m/s × 3.6 = 90 km/h.
        val speed = f(CM_SPEED) * MPS_TO_KMH
        // A raw 650 gives 6500 rpm.
        val rpm = f(CM_RPM) * 10f             // el paquete entrega rpm/10
        val maxRpm = (f(CM_MAX_RPM) * 10f).takeIf { it > 0f }
        val throttle = f(CM_THROTTLE).coerceIn(0f, 1f)
        val brake = f(CM_BRAKE).coerceIn(0f, 1f)
        // Raw 0 becomes lap 1.
        val lap = f(CM_LAP).toInt() + 1       // zero-indexed
        val totalLaps = f(CM_LAPS).toInt().takeIf { it > 0 }
        val place = f(CM_POSITION).toInt().takeIf { it > 0 }
        // Fracción de combustible (0..1); sin capacidad → null.
        val fuelCapacity = f(CM_FUEL_CAPACITY)
        val fuelFrac = if (fuelCapacity > 0f) (f(CM_FUEL) / fuelCapacity).coerceIn(0f, 1f) else null
        val curLapTime = f(CM_LAP_TIME).takeIf { it > 0f }
        val lastLapTime = f(CM_LAST_LAP).takeIf { it > 0f }
        // Fuerzas G lateral y longitudinal, tal como llegan.
        val gLat = f(CM_G_LAT)
        val gLon = f(CM_G_LON)
        // Dirección en [-1,1].
        val steer = f(CM_STEER).coerceIn(-1f, 1f)

        return Telemetry(
            flavor = "Codemasters", speedKmh = speed, rpm = rpm, maxRpm = maxRpm,
            gear = gear, throttle = throttle, brake = brake,
            lap = lap, totalLaps = totalLaps, position = place, fuelPct = fuelFrac,
            lapTimeSec = curLapTime, lastLapTimeSec = lastLapTime,
            gLat = gLat, gLon = gLon, steer = steer,
        )
    }

    // Forza "Data Out": el bloque "sled" mide 232 B. Las tramas de 311 (FM7) y 331 (FM2023) B
    // traen el bloque de dashboard justo detrás; en Horizon (324 B) va desplazado 12 B.
    private const val FORZA_SLED = 232
    private const val FORZA_HORIZON = 324
    private const val FORZA_FM7 = 311
    private const val FORZA_FM2023 = 331
    private const val HORIZON_SHIFT = 12
    // Aceleración Forza (m/s²) → g.
    private const val GRAVITY = 9.81f

    internal fun forza(b: ByteBuffer, length: Int): Telemetry? {
        if (length < FORZA_SLED) return null
        val isRaceOn = b.getInt(0) != 0   // s32 0/1 al inicio del sled
        val maxRpmSled = b.getFloat(8)
        val rpm = b.getFloat(16)
        // Inicio del bloque de dashboard según el largo de la trama.
        val base = when (length) {
            FORZA_FM7 -> FORZA_SLED
            FORZA_FM2023 -> FORZA_SLED
            FORZA_HORIZON -> FORZA_SLED + HORIZON_SHIFT
            else -> -1   // paquete de sólo sled
        }
        if (base < 0) {
            // Sin dashboard: sólo rpm y rpm máximo del sled.
            return Telemetry(flavor = "Forza", rpm = rpm, maxRpm = maxRpmSled.takeIf { it > 0f })
        }
        // This check comes after the sled-only branch, so sled-only packets report rpm even when
        // no race is on. Dashboard packets outside a race carry only the flavor.
        if (!isRaceOn) return Telemetry(flavor = "Forza")

        // Masking reads the byte as unsigned 0..255.
        val gearRaw = b.get(base + 75).toInt() and 0xff
        val tyreTempsF = (0 until 4).map { b.getFloat(base + 24 + it * 4) }
        val speed = b.getFloat(base + 12) * MPS_TO_KMH
        val maxRpm = maxRpmSled.takeIf { it > 0f }
        // Gear 0 means reverse here. Neutral has no code.
        val gear = if (gearRaw == 0) "R" else gearRaw.toString()   // 0 = reversa
        val lap = (b.getShort(base + 68).toInt() and 0xffff) + 1  // zero-indexado → humano
        val place = (b.get(base + 70).toInt() and 0xff).takeIf { it > 0 }  // 0 = sin posición
        // Temperaturas de neumáticos en Fahrenheit → °C; todas a 0 → null.
        val tyreTemps = tyreTempsF.takeIf { temps -> temps.any { it > 0f } }
            ?.map { (it - 32f) * 5f / 9f }
        return Telemetry(
            flavor = "Forza", speedKmh = speed, rpm = rpm, maxRpm = maxRpm, gear = gear,
            throttle = (b.get(base + 71).toInt() and 0xff) / 255f,
            brake = (b.get(base + 72).toInt() and 0xff) / 255f,
            lap = lap, totalLaps = null, position = place,
            fuelPct = b.getFloat(base + 44).coerceIn(0f, 1f),
            lapTimeSec = b.getFloat(base + 60).takeIf { it > 0f },
            lastLapTimeSec = b.getFloat(base + 56).takeIf { it > 0f },
            bestLapTimeSec = b.getFloat(base + 52).takeIf { it > 0f },
            // Aceleración lateral (+20) y longitudinal (+28) del sled → g.
            gLat = b.getFloat(20) / GRAVITY,
            gLon = b.getFloat(28) / GRAVITY,
            // Steer s8 del dashboard → [-1,1].
            steer = (b.get(base + 76) / 127f).coerceIn(-1f, 1f),
            tyreTemps = tyreTemps,
        )
    }

    // Formato LFS "OutGauge" (92 B). Código de marcha: 0 = R, 1 = N, 2 = 1.
    private const val OUTGAUGE_SIZE = 92

    internal fun outGauge(b: ByteBuffer, length: Int): Telemetry? {
        if (length < OUTGAUGE_SIZE) return null
        val raw = b.get(10).toInt() and 0xff // código de marcha
        // Raw 2 → "1", raw 3 → "2".
        val gear = when (raw) { 0 -> "R"; 1 -> "N"; else -> (raw - 1).toString() }
        // dashLights is the on-mask, kept only when the available-lights mask at 40 is nonzero.
        // Test it with the DL_* bits.
        return Telemetry(
            flavor = "OutGauge",
            gear = gear,
            speedKmh = b.getFloat(12) * MPS_TO_KMH,
            rpm = b.getFloat(16),
            throttle = b.getFloat(48).coerceIn(0f, 1f),
            brake = b.getFloat(52).coerceIn(0f, 1f),
            fuelPct = b.getFloat(28).coerceIn(0f, 1f),
            turboBar = b.getFloat(20).takeIf { it != 0f },
            engineTempC = b.getFloat(24).takeIf { it != 0f },
            oilTempC = b.getFloat(36).takeIf { it != 0f },
            // Luces encendidas (bits DL_*), sólo si el juego declara luces disponibles.
            dashLights = b.getInt(44).takeIf { b.getInt(40) != 0 },
        )
    }

    private const val MPS_TO_KMH = 3.6f
}
