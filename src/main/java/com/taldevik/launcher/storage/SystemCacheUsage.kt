package com.taldevik.launcher.storage

import java.io.File

/** The files of one [SystemCache] kind and their total size. */
class SystemCacheUsage(
    val kind: SystemCache,
    val files: List<File>,
    val bytes: Long,
)
