/*
 * Holds a parsed Epic manifest's raw bytes, file list, build version, launch exe and prerequisite
 * details.
 */
package com.taldevik.launcher.stores.epic

class EpicManifest(
    internal val bytes: ByteArray,
    val files: List<FileEntry>,
    val buildVersion: String,
    val launchExe: String,
    val prereqName: String,
    val prereqPath: String,
    val prereqRead: Boolean,
) {
    class FileEntry(val path: String, private val size: Long, val tags: List<String>) {
        fun fileSize(): Long = size
    }
}
