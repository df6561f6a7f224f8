package com.taldevik.launcher.frontend

import java.io.File
import java.util.Comparator

/** Orders files by lowercased name. */
internal val EmulatorsNameComparator: Comparator<File> =
    compareBy { it.name.lowercase() }
