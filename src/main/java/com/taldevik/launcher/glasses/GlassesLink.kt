package com.taldevik.launcher.glasses

import java.io.Closeable

/** A control connection to a pair of glasses. */
interface GlassesLink : Closeable {
    /** The link is up and takes commands. */
    val ready: Boolean

    /** The glasses report head motion over this link. */
    val hasImu: Boolean

    /** Queues command [msgId] with [payload]; false when it is refused or cannot be queued. */
    fun send(msgId: Int, payload: ByteArray): Boolean
}
