package com.taldevik.launcher.ui

import com.taldevik.launcher.session.GameStatusFiles
import java.io.File

/** Null when the file cannot be read or parsed. */
internal fun eliteFromFile(file: File): GameStatusFiles.Elite? =
    runCatching { GameStatusFiles.elite(file.readText()) }.getOrNull()
