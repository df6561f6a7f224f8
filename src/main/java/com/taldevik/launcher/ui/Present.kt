/*
 * Holds addon maps per source; curse may be null.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.runtime.WowAddons

internal class Present(
    val curse: Map<String, String?>? = emptyMap(),
    val disk: Map<String, WowAddons.Installed> = emptyMap()
)
