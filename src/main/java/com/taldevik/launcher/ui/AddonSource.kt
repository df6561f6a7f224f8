package com.taldevik.launcher.ui

/** Which addon database is browsed. */
private enum class AddonSource { WOWI, CURSE }
