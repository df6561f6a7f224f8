package com.taldevik.launcher.core

/** A piece of a running session that is started with it and stopped when it ends. */
abstract class SessionPart {
    abstract fun start()

    abstract fun stop()
}
