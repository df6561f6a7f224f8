package com.taldevik.launcher.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

/**
 * The timing geometry handed to DirectAudio as `AUDIO_DIRECT_PERIOD_MS` and `AUDIO_DIRECT_MS`,
 * which depends on the device's output.
 *
 *  - An output without low latency gets the 60ms buffer and 20ms period.
 *  - A low-latency output gets nothing passed, so DirectAudio keeps its own defaults.
 */
object DirectAudioTiming {
    const val PERIOD_ENV = "AUDIO_DIRECT_PERIOD_MS"
    const val BUFFER_ENV = "AUDIO_DIRECT_MS"

    /** The period DirectAudio uses on an output without low latency. */
    const val SLOW_OUTPUT_PERIOD_MS = 20

    /** The buffer DirectAudio uses on an output without low latency. */
    const val SLOW_OUTPUT_BUFFER_MS = 60

    private const val TAG = "DirectAudioTiming"

    /**
     * The extra `key=value` pairs DirectAudio needs on a device without low-latency output,
     * or nothing.
     */
    fun environment(lowLatencyOutput: Boolean): List<String> = if (lowLatencyOutput) {
        // Returns nothing at all rather than DirectAudio's defaults spelled out, so those defaults
        // stay DirectAudio's own.
        emptyList()
    } else {
        // Yields "AUDIO_DIRECT_PERIOD_MS=20" and "AUDIO_DIRECT_MS=60".
        listOf(
            "$PERIOD_ENV=$SLOW_OUTPUT_PERIOD_MS",
            "$BUFFER_ENV=$SLOW_OUTPUT_BUFFER_MS",
        )
    }

    /**
     * Does this device grant a low-latency output? Builds a stream AudioTrack asking for
     * [AudioTrack.PERFORMANCE_MODE_LOW_LATENCY], checks what it got and releases it.
     */
    fun lowLatencyOutput(): Boolean = try {
        // If the builder rejects this request, the catch below treats the output as low-latency.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // The track is released in finally, so it is freed even if reading the mode throws. The
        // catch then answers true.
        try {
            track.performanceMode == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY
        } finally {
            track.release()
        }
    } catch (e: Exception) {
        // With no answer the output is treated as low-latency, so nothing is passed and
        // DirectAudio keeps its defaults.
        Log.w(TAG, "audio: could not check for low-latency output; DirectAudio keeps its defaults", e)
        true
    }
}
