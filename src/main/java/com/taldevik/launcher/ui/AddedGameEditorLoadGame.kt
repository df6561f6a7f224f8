package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/**
 * Load the game and, when it exists, its ranked executable candidates (the
 * current executable is put first when the candidates lack it) and its art
 * slot states.
 */
suspend fun loadGameAndArts(app: Context, folder: String,
							gameState: MutableState<AddedGames.Game?>,
							rankedState: MutableState<List<File>>,
							artsState: MutableState<List<AddedGameArt.SlotState>>) {
	val g = AddedGameEdits.game(app, folder)
	gameState.value = g
	// A missing game leaves the ranked and art states holding their earlier values.
	if (g != null) {
		val base = g.exes
		// Matching by path avoids a duplicate entry; candidates [a, b] with exe c give [c, a, b].
		rankedState.value = if (base.any { c -> c.path == g.exe.path }) base else listOf(g.exe) + base
		artsState.value = AddedGameArt.describe(app, g)
	}
}
