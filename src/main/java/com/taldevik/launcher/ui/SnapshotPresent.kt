package com.taldevik.launcher.ui

import com.taldevik.launcher.runtime.WowAddons

/** A present() built from CurseLink's last reported snapshot for [into]. */
internal fun lastReportedPresent(into: WowAddons.Target): Present =
    Present(CurseLink.lastReported(into))
