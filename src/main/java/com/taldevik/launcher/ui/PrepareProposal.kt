/*
 * Hands the game, mode and optional chosen patch to the maintenance helper and returns its
 * proposal. It runs on the caller's thread and switches no dispatcher.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import com.taldevik.launcher.stores.gog.GogOperation

internal fun prepareProposal(
    ctx: Context,
    game: InstalledStoreGame,
    mode: GogOperation,
    selectedPatch: GogOfflineDownload?,
): GogMaintenance.Proposal = GogMaintenance.prepare(ctx, game, mode, selectedPatch)
