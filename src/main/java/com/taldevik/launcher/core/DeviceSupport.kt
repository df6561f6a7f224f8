package com.taldevik.launcher.core

import android.content.Context
import android.os.Build
import com.taldevik.launcher.gpu.DriverBundle
import com.taldevik.launcher.gpu.DriverPairs
import java.io.File

/** What the device's GPU is and which graphics path the guest uses on it. */
object DeviceSupport {
    /** A Qualcomm Adreno GPU (the KGSL device node exists). */
    @JvmStatic
    fun adreno(): Boolean = File("/dev/kgsl-3d0").exists()

    /** An Arm Mali GPU. */
    @JvmStatic
    fun mali(): Boolean = File("/dev/mali0").exists()

    /** The Vulkan bridge to the system driver needs Android 10's Vulkan 1.1 loader. */
    @JvmStatic
    fun bridgeUsable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Whether the guest reaches the GPU through the Vulkan bridge: never on Adreno (Turnip drives
     * it directly); elsewhere when the bridge setting is on (it defaults to on for Mali; the
     * setting lives in the session preferences) and the bridge can work here.
     */
    @JvmStatic
    fun vkBridge(context: Context): Boolean =
        !adreno() && bridgeUsable() &&
            context.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("vkBridge", mali())

    /** Whether an open driver pair (PanVK / RADV) drives a non-Adreno GPU instead of the bridge. */
    @JvmStatic
    fun openDriverActive(context: Context): Boolean =
        !adreno() && !vkBridge(context) &&
            DriverBundle.active(context)?.id?.let(DriverPairs::nonAdreno) != null
}
