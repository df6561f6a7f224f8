package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.stores.epic.EpicClient

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Loads Epic's launcher icon file via [EpicClient.icon] for the given status's version. */
internal class EpicIconLoader(
    private val context: Context,
    private val epic: EpicClient.Status
) : suspend (CoroutineScope) -> File {
    /**
     * The icon is looked up for the version in the status captured at construction.
     */
    override suspend fun invoke(scope: CoroutineScope): File {
        return EpicClient.icon(context, epic.version);
    }
}
