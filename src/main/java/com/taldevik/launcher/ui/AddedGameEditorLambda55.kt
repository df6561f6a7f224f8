/*
 * Holds the scope, two callbacks, the art target, a context and one slot as an internal object of
 * type (AddedGameArt.Option) -> Any?; each call pairs these with the picked option.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt
import kotlinx.coroutines.CoroutineScope

// Callback bound to the editor's state; forwards a picked art option to onArtOptionPicked.
internal class AddedGameEditorLambda55 (
	val scope: CoroutineScope,
	val onDone: () -> Unit,
	val onChanged: () -> Unit,
	val target: ArtTarget,
	val context: Context,
	val slot: AddedGameArt.Slot
): (AddedGameArt.Option) -> Any? {
	override fun invoke(option: AddedGameArt.Option): Any? {
		// Both onDone and onChanged are passed on, and the result is returned unchanged.
		return onArtOptionPicked(
			scope = this.scope,
			onDone = this.onDone,
			onChanged = this.onChanged,
			target = this.target,
			context = this.context,
			slot = this.slot,
			it = option
		)
	}
}
