package com.taldevik.launcher.ui

/** Reports the current open state. */
suspend fun liftHeroOpenChange(onOpenChange: (Boolean) -> Unit, openNow: Boolean) { onOpenChange(openNow) }
