package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.gpu.GpuInfo
import kotlinx.coroutines.CoroutineScope

/** The GPU's display name, or an empty string if detection fails. */
internal suspend fun CoroutineScope.detectGpuName(context: Context): String =
    runCatching { GpuInfo.detect().displayName(context) }.getOrDefault("")
