/*
 * Holds the scope, busy state, done callback, context, folder and two state holders as an object
 * of type (File) -> Any?; it carries no game, and each call reuses these fixed fields.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Callback bound to the editor's state; forwards a picked executable to onExePicked.
class AddedGameEditorLambda45 (
	val scope: CoroutineScope,
	val busy: MutableState<Any?>,
	val onDone: () -> Unit,
	val context: Context,
	val folder: String,
	val unreachable: MutableState<Boolean>,
	val editVersion: MutableIntState
): (File) -> Any? {
	override fun invoke(exe: File): Any? {
		// The picked file goes in as it, beside the stored fields, and whatever onExePicked
		// returns is handed back as is.
		return onExePicked(
			scope = this.scope,
			busy = this.busy,
			onDone = this.onDone,
			context = this.context,
			folder = this.folder,
			unreachable = this.unreachable,
			editVersion = this.editVersion,
			it = exe
		)
	}
}
