package com.taldevik.launcher.files

import java.io.File

/** Bounded blocking read of the file through readCapped, capped at 4 MiB. */
internal fun readEditorFile(file: File): Result<ByteArray> = runCatching {
    // 4194304 is 4 × 1024 × 1024; use closes the stream even when readCapped throws.
    file.inputStream().use { checkNotNull(readCapped(it, 4194304L)) { "larger than 4 MiB" } }
}
