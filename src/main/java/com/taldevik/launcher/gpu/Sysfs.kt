package com.taldevik.launcher.gpu

import java.io.File

/**
 * The kernel's sysfs files. The system property `taldevik.sysfs.root` names a folder that stands
 * for the file system's root (unset on a device: the paths are used as written).
 */
object Sysfs {
    const val PROPERTY = "taldevik.sysfs.root"

    fun file(path: String): File = File(System.getProperty(PROPERTY).orEmpty() + path)
}
