package com.taldevik.launcher.ui

// Holds the pending child-process setup request, if any.
object ChildProcessSetup {
    /**
     * Volatile so a request set on one thread is seen by others.
     */
    @Volatile
    var request: (() -> Unit)? = null
}
