/*
 * Queries and changes the glasses' display mode by sending numbered requests over the control
 * channel and waiting for the matching response. Every call goes through exchange, which stamps a
 * new transaction number, writes and flushes the request, then reads frames until one matches both
 * the command and that number. changeDisplay sets the stereo input first and polls with
 * awaitDisplay. Unless the model is stereo-only or the mode already matches, it then sets the
 * display mode and polls again. Calls share the transaction counter and the control streams, and
 * each one blocks until it returns or throws IOException.
 */
package com.taldevik.launcher.glasses

import java.io.IOException

internal class XrealControl(
    private val channels: XrealChannels,
    private val settleDelayMs: Long = 150,
    private val model: XrealModel = XrealModel.ONE_S
) {
    /**
     * Last transaction number sent. It wraps from Int.MAX_VALUE back to 1, so sent numbers are
     * never 0 or negative.
     */
    private var transaction = 0
    private val stereoOnly: Boolean get() = model.stereoOnlyControl

    private fun exchange(
        command: Int,
        value: Int? = null
    ): ByteArray {
        transaction = if (transaction == Int.MAX_VALUE) 1 else transaction + 1
        channels.controlOutput.write(XrealProtocol.request(command, transaction, value))
        channels.controlOutput.flush()

        val deadline = System.nanoTime() + 3_000_000_000
        // Frames that don't match, such as stale replies, are discarded. The 3 s deadline is
        // checked before each read, so the total wait also depends on how long read blocks.
        repeat(32) {
            if (System.nanoTime() > deadline) throw IOException("XREAL control timed out")
            XrealProtocol.response(XrealProtocol.read(channels.controlInput), command, transaction)?.let { return it }
        }
        throw IOException("XREAL control response was not received")
    }

    fun display(): Int {
        if (stereoOnly) return stereoDisplay()

        // Query the current display mode
        val response = exchange(XrealProtocol.GET_DISPLAY)
        // A numeric value the model doesn't support is treated like an unparseable reply and
        // reported with its first 32 bytes in hex.
        val mode = XrealProtocol.numeric(response)?.takeIf(model::supportsDisplayMode)
        return mode
            ?: throw IOException(
                "Unsupported XREAL display response: ${response.take(32).joinToString("") { "%02x".format(it) }}"
            )
    }

    private fun stereoDisplay(): Int {
        // Query the stereo state
        val response = exchange(XrealProtocol.GET_INPUT)
        // A bare acknowledgement and an explicit 0 both map to NATIVE_60HZ, and 1 maps to mode 5.
        if (XrealProtocol.acknowledged(response)) return XrealModel.NATIVE_60HZ
        return when (XrealProtocol.numeric(response)) {
            0 -> XrealModel.NATIVE_60HZ
            1 -> 5
            else ->
                throw IOException(
                    "Unsupported XREAL stereo response: ${response.take(32).joinToString("") { "%02x".format(it) }}"
                )
        }
    }

    fun changeDisplay(mode: Int): Int {
        require(model.supportsDisplayMode(mode))

        val stereo = mode == 5
        // Switch stereo on or off
        set(XrealProtocol.SET_INPUT, if (stereo) 1 else 0)
        // The predicate parses as (it == 5) == stereo, so when stereo is being switched off, any
        // mode other than 5 is accepted.
        val actual = awaitDisplay { it == 5 == stereo }
        // Stereo-only models stop after the input change and return whichever mode was observed.
        if (actual == mode || stereoOnly) return actual

        // Set the display mode
        set(XrealProtocol.SET_DISPLAY, mode)
        return awaitDisplay { it == mode }
    }

    /**
     * Polls up to 40 times and sleeps settleDelayMs between polls; with the default 150 ms, the
     * sleeps alone total about 6 s, inside the 8 s deadline. A reply that is acknowledged but not
     * numeric counts as still in transition.
     */
    private fun awaitDisplay(matches: (Int) -> Boolean): Int {
        val deadline = System.nanoTime() + 8_000_000_000
        repeat(40) {
            if (stereoOnly) {
                val current = stereoDisplay()
                if (matches(current)) return current
            } else {
                val response = exchange(XrealProtocol.GET_DISPLAY)
                val current = XrealProtocol.numeric(response)
                if (current != null && matches(current)) return current
                if (current == null && !XrealProtocol.acknowledged(response)) {
                    throw IOException("Invalid XREAL display transition response")
                }
            }
            if (System.nanoTime() > deadline) throw IOException("XREAL display transition timed out")
            Thread.sleep(settleDelayMs)
        }
        throw IOException("XREAL display transition did not complete")
    }

    fun set(
        command: Int,
        value: Int
    ) {
        val response = exchange(command, value)
        // Any reply that isn't an acknowledgement fails, and the message shows the command as four
        // hex digits.
        if (!XrealProtocol.acknowledged(response)) {
            throw IOException(
                "XREAL command %04x was not acknowledged: %s".format(
                    command,
                    response.take(
                        32
                    ).joinToString("") { "%02x".format(it) }
                )
            )
        }
    }
}
