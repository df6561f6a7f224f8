package com.taldevik.launcher.stores

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The stores' own log file, kept short, for lines worth keeping across restarts. */
object StoreLogFiles {
    private const val MAX_BYTES = 512L * 1024

    fun file(context: Context): File = File(context.filesDir, "logs/stores.log")

    /** Appends [line] with the time in front; the file starts over once it grows past its cap. */
    @Synchronized
    fun stamped(context: Context, line: String) {
        runCatching {
            val f = file(context.applicationContext)
            f.parentFile?.mkdirs()
            if (f.length() > MAX_BYTES) f.delete()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            f.appendText("$time $line\n")
        }
    }
}
