/*
 * Returns whatever TaldeVikHudHost.protonName gives for the pid, including null.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.hud.TaldeVikHudHost

internal fun protonNameOf(pid: Int): String? = TaldeVikHudHost.protonName(pid)
