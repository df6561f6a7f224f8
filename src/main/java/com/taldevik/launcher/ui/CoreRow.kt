package com.taldevik.launcher.ui

/** One CPU core row of the performance page: the core number and its label. */
data class CoreRow(val core: Int, val label: String)
