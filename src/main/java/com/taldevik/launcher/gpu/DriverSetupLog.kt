package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A log of the graphics driver setup at each step of a session start, for bug reports. */
object DriverSetupLog {
    private const val MAX_BYTES = 256 * 1024L

    fun file(context: Context): File = File(LinuxRuntime.logDir(context), "driver-setup.log")

    /** Appends [stage] with the GPU and the drivers in use. */
    @Synchronized
    fun write(context: Context, stage: String) {
        val file = file(context)
        runCatching {
            file.parentFile?.mkdirs()
            if (file.length() > MAX_BYTES) file.delete()
            val gpu = GpuInfo.detect()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
            file.appendText(
                "$time $stage: gpu=${gpu.name} family=${gpu.family} display=${TurnipDriver(context).effectiveId()} " +
                    "bridge=${DeviceSupport.vkBridge(context)} bundle=${DriverBundle.active(context)?.id ?: "-"}\n",
            )
        }
    }
}
