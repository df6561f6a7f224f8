package com.taldevik.launcher.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until [FrontFocus] reports at least one attached primary pane.
 */
suspend fun frontEndPrimaryAttached(frontFocus: FrontFocus): Boolean =
    snapshotFlow { frontFocus.primaryAttached > 0 }.first { it }
