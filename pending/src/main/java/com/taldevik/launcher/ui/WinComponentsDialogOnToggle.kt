/*
 * Turns a toggle into a saved per-game custom setting, then refreshes the game's library entry. An
 * instance serves as the toggle callback itself. Each call hands nine flag values and dlssKey to
 * AutoComponents.setCustom in a fixed positional order, so reordering the constructor fields
 * silently changes which setting each value is saved as.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AutoComponents
import com.taldevik.launcher.frontend.Library
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Persists the dialog's settings when a component is toggled. The captured Compose
// state is carried as fields and `v` is the Boolean argument.
internal class WinComponentsDialogOnToggle(
    private val appKey: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val game: Library.SteamGame?,
    private val firstFlag: MutableState<*>,
    private val secondFlag: MutableState<*>,
    private val thirdFlag: MutableState<*>,
    private val fourthFlag: MutableState<*>,
    private val fifthFlag: MutableState<*>,
    private val sixthFlag: MutableState<*>,
    private val dlssKey: String,
    private val seventhFlag: MutableState<*>,
    private val eighthFlag: MutableState<*>,
    private val ninthFlag: MutableState<*>,
) : (Boolean) -> Unit {
    /**
     * Returns as soon as the coroutine is launched, so the save finishes later.
     */
    override fun invoke(v: Boolean) {
        // Flags are read when the coroutine runs, not at toggle time, and a null or non-Boolean
        // flag is saved as false.
        val sync: () -> Unit = {
            scope.launch {
                // Save this game's settings as a custom override, then refresh its entry.
                AutoComponents.setCustom(
                    context, appKey,
                    game,
                    firstFlag.value as? Boolean ?: false,
                    secondFlag.value as? Boolean ?: false,
                    thirdFlag.value as? Boolean ?: false,
                    fourthFlag.value as? Boolean ?: false,
                    fifthFlag.value as? Boolean ?: false,
                    sixthFlag.value as? Boolean ?: false,
                    dlssKey,
                    seventhFlag.value as? Boolean ?: false,
                    eighthFlag.value as? Boolean ?: false,
                    ninthFlag.value as? Boolean ?: false,
                )
                // Runs in the same coroutine as setCustom, so it never starts before that call
                // returns.
                Library.refreshGame(context, appKey)
            }
        }
        sync()
    }
}
