/*
 * An immutable snapshot for the protons screen: its rows, the busy entry with its stage and
 * percent, runtime and session flags, and experimental builds.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.ExperimentalProtons

class ProtonsState(
    val rows: List<ProtonRow> = emptyList(),
    val busyId: String? = null,
    val stage: String? = null,
    val percent: Int = -1,
    val runtimeReady: Boolean = true,
    val sessionRunning: Boolean = false,
    val experimental: List<String> = emptyList(),
    val experimentalReleases: List<ExperimentalProtons.Release> = emptyList(),
)
