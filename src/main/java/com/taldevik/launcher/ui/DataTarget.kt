package com.taldevik.launcher.ui

import java.io.File

/** A labelled data target with its prefix and shader entries, each a file paired with a number. */
internal class DataTarget(
    val key: String,
    val label: String,
    val prefixes: List<Pair<File, Long>>,
    val shaders: List<Pair<File, Long>>,
)
