package com.taldevik.launcher.ui

import com.taldevik.launcher.session.HwmonComponent

/** Null when the fan source lookup fails. */
internal fun fanPathOrNull(): String? = runCatching { HwmonComponent.fanSource() }.getOrNull()
