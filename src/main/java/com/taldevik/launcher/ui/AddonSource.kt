package com.taldevik.launcher.ui

/** Which addon database is browsed. */
internal enum class AddonSource { WOWI, CURSE }
