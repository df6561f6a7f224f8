/*
 * Wraps the editor's scope, context, folder, game and two state holders in an object of type
 * (String) -> Any?, so it can be passed wherever a string callback is expected; every call reuses
 * these fixed fields with the new string.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGames
import kotlinx.coroutines.CoroutineScope

// Callback bound to the editor's state; forwards an edited value to onTitleChanged.
class AddedGameEditorLambda43 (
	val scope: CoroutineScope,
	val onDone: () -> Unit,
	val context: Context,
	val folder: String,
	val game: AddedGames.Game,
	val unreachable: MutableState<Boolean>,
	val editVersion: MutableIntState
): (String) -> Any? {
	override fun invoke(value: String): Any? {
		// Arguments are passed by name, so their order need not match onTitleChanged's parameters;
		// its result is returned unchanged.
		return onTitleChanged(
			scope = this.scope,
			onDone = this.onDone,
			context = this.context,
			folder = this.folder,
			game = this.game,
			unreachable = this.unreachable,
			editVersion = this.editVersion,
			it = value
		)
	}
	
}
