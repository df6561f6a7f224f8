package com.taldevik.launcher.files

import java.io.File

/** Size of the file in bytes. */
internal fun editorFileSize(file: File): Long = file.length()
