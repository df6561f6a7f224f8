package com.taldevik.launcher.session

/**
 * Upper bounds for Enhanced Files share staging.
 */
data class EnhancedShareLimits(
    /** Maximum regular files per archive. */
    val maxFilesPerArchive: Int = 256,
    /** Maximum regular files discovered while scanning. */
    val maxDiscoveredFiles: Int = 768,
    /** Maximum byte size accepted for any individual file. */
    val maxBytesPerFile: Long = 8L * 1024L * 1024L,
    /** Maximum cumulative bytes across all files. */
    val maxBytesTotal: Long = 64L * 1024L * 1024L
)
