package com.taldevik.launcher.ui

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadGameCover(context: Context, id: Long): File? =
    runCatching {
        // The id is truncated to its low 32 bits; failures yield null, never throw.
        gameCover(context, id.toInt())
    }.getOrNull()
