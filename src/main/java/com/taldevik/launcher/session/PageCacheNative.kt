package com.taldevik.launcher.session

// JNI bridge to libsdnative; fadviseDontNeed asks the kernel to drop the page cache
// held for the file at [path].
object PageCacheNative {
    @JvmStatic external fun fadviseDontNeed(path: String): Int

    init {
        // Runs once, on first use of this object, so the first fadviseDontNeed call also loads the
        // library.
        System.loadLibrary("sdnative")
    }
}
