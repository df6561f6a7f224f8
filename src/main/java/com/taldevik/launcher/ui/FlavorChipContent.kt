/*
 * Shows a game-version dropdown, labelled with the selected flavour, only when more than one
 * target exists; choosing an entry stores it in the shared target state and closes the menu.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.runtime.WowAddons

/** Game-version dropdown trigger. Hidden unless [targets] holds more than one flavour. */
internal class FlavorChipContent(
    private val targets: List<WowAddons.Target>,
    private val target: MutableState<WowAddons.Target>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (targets.size > 1) {
            // An entry counts as selected when its addOns equals the current target's, not by
            // object identity, and the first entry takes the menu's initial focus requester.
            BrowseDropdown(target.value.flavor) { firstItem, close ->
                targets.forEachIndexed { i, t ->
                    MenuItem(
                        t.flavor,
                        selected = t.addOns == target.value.addOns,
                        onClick = {
                            target.value = t
                            close()
                        },
                        focusRequester = if (i == 0) firstItem else null,
                    )
                }
            }
        }
    }
}
