/*
 * Each instance brings its own owner identity to one SessionTextDelivery shared by the process, so
 * start takes delivery over for this instance and stop affects it only while it is still the
 * owner.
 */
package com.taldevik.launcher.input

import android.content.Context

/** One guest-text lifecycle sharing the process-wide delivery. */
class SessionTextInput(
    context: Context,
    hasFocus: () -> Boolean,
) {
    private val delivery = deliveryFor(context)
    private val owner = Any()
    private val hasFocus = hasFocus

    fun start() {
        delivery.start(owner, hasFocus)
    }

    fun stop() {
        delivery.stop(owner)
    }

    private companion object {
        var instance: SessionTextDelivery? = null

        @Synchronized
        fun deliveryFor(context: Context): SessionTextDelivery {
            return instance ?: SessionTextDelivery(context.applicationContext)
                .also { instance = it }
        }
    }
}
