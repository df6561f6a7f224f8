package com.taldevik.launcher.ui

import android.content.Context

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadGameCover(context: Context, id: Long): File? =
    runCatching {
        // The id is truncated to its low 32 bits; failures other than cancellation yield null.
        gameCover(context, id.toInt())
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
