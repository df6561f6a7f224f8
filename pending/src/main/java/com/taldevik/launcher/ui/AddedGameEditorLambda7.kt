/*
 * Holds the scope, four state holders, a context and one art slot as an object of type
 * (SteamGridDb.Game) -> Any?; each call pairs these fixed values with the game passed in.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.CoroutineScope

// Callback bound to the editor's state; forwards a picked SteamGridDB game to onSteamGridGamePicked.
class AddedGameEditorLambda7 (
	val scope: CoroutineScope,
	val busy: MutableState<Any?>,
	val choices: MutableState<Any?>,
	val expanded: MutableState<Any?>,
	val status: MutableState<Any?>,
	val context: Context,
	val slot: AddedGameArt.Slot
): (SteamGridDb.Game) -> Any? {
	override fun invoke(steamGame: SteamGridDb.Game): Any? {
		// The slot is set at construction, so one instance serves a single art slot; the call's
		// result is returned unchanged.
		return onSteamGridGamePicked(
			scope = this.scope,
			busy = this.busy,
			choices = this.choices,
			expanded = this.expanded,
			status = this.status,
			context = this.context,
			slot = this.slot,
			it = steamGame
		)
	}
}
