/*
 * Builds the drawer's screen-effects section as rows in a Column: the profile target choice, a
 * reset action, an optional delete action, then the look preset, antialiasing and the individual
 * effect toggles. The effect rows read the current ScreenEffects value and report each change by
 * passing an edited copy to actions.onEffects. The caller owns that state and must recompose with
 * the new value for the rows to show it. Each row's modifier comes from track with a string key,
 * and rows given menuHost use that same key as their id.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.Look
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.gpu.ScreenEffects

/** Builds the screen-effects profile controls and effect toggle state. */
internal class ScreenEffectsGroupContent(
    private val menuHost: MenuHost,
    private val actions: DrawerActions,
    private val track: (String) -> Modifier,
    private val preset: Look?,
    private val effects: ScreenEffects,
) {
    /**
     * Being a ColumnScope extension, this can only be invoked from inside a Column's content, and
     * it emits its rows in the order written.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        ChoiceRow(
            menuHost, "effects-profile", stringResource(R.string.screen_effects_target),
            stringResource(R.string.screen_effects_target_hint),
            actions.screenEffectsTargets,
            actions.screenEffectsTarget,
            modifier = track("effects-profile"),
            onChange = actions.onScreenEffectsTarget,
        )
        // Reset is always shown, while delete below appears only when actions reports that the
        // current target can be deleted.
        ActionRow(
            stringResource(R.string.screen_effects_reset),
            stringResource(R.string.screen_effects_reset_hint),
            stringResource(R.string.hud_reset_button),
            actions.onScreenEffectsReset,
            modifier = track("effects-reset"),
        )
        if (actions.screenEffectsCanDelete) {
            ActionRow(
                stringResource(R.string.screen_effects_delete),
                stringResource(R.string.screen_effects_delete_hint),
                stringResource(R.string.common_delete),
                actions.onScreenEffectsDelete,
                modifier = track("effects-delete"),
            )
        }

        // Pairs each look's name, which is the value handed to onChange, with its localized label.
        val lookItems = ScreenEffectLooks.LOOKS.map { it.name to stringResource(it.label) }
        // The selection shows the active preset's name, or "custom" when there is none. A chosen
        // name with no matching look changes nothing.
        ChoiceRow(
            menuHost, "look", stringResource(R.string.drawer_look), null,
            // "Custom" only appears when no preset is active.
            if (preset == null) listOf("custom" to stringResource(R.string.drawer_look_custom)) + lookItems else lookItems,
            preset?.name ?: "custom",
            modifier = track("look"),
            onChange = remember(actions) {
                { name ->
                    ScreenEffectLooks.LOOKS.firstOrNull { it.name == name }?.let { look ->
                        look.scalingMode?.let(actions.onPresetUpscaler)
                        // A look's scaling mode is applied first, and only when it has one. The
                        // look's own effects set then replaces the current effects wholesale.
                        actions.onEffects(look.effects)
                    }
                }
            },
        )
        ChoiceRow(
            menuHost, "antialiasing", stringResource(R.string.drawer_antialiasing), null,
            listOf(
                "off" to stringResource(R.string.frame_gen_off),
                "fxaa" to stringResource(R.string.drawer_fxaa),
                "smaa" to stringResource(R.string.drawer_smaa),
            ),
            when (effects.aaMode) {
                // aaMode is an int code: 1 shows as "fxaa", 2 as "smaa", and 0 or any other value
                // as "off". onChange maps it back, so picking "smaa" sends aaMode = 2.
                1 -> "fxaa"
                2 -> "smaa"
                else -> "off"
            },
            modifier = track("antialiasing"),
            onChange = remember(actions, effects) {
                { mode ->
                    val value = when (mode) {
                        "fxaa" -> 1
                        "smaa" -> 2
                        else -> 0
                    }
                    // Only aaMode is replaced, and every other setting comes from the captured
                    // effects. That is why effects is a remember key: a stale copy would undo
                    // other changes.
                    actions.onEffects(effects.copy(aaMode = value))
                }
            },
        )
        // Each toggle changes one field of a copy. For example, turning crt on sends the current
        // effects with crt = true and everything else unchanged.
        ToggleRow(
            menuHost, "toon", stringResource(R.string.drawer_toon), checked = effects.toon,
            modifier = track("toon"),
            onChange = remember(actions, effects) {
                { value -> actions.onEffects(effects.copy(toon = value)) }
            },
        )
        ToggleRow(
            menuHost, "crt", stringResource(R.string.drawer_crt), checked = effects.crt,
            modifier = track("crt"),
            onChange = remember(actions, effects) {
                { value -> actions.onEffects(effects.copy(crt = value)) }
            },
        )
        ToggleRow(
            menuHost, "ntsc", stringResource(R.string.drawer_ntsc), checked = effects.ntsc,
            modifier = track("ntsc"),
            onChange = remember(actions, effects) {
                { value -> actions.onEffects(effects.copy(ntsc = value)) }
            },
        )
        // Real HDR when it is available, else the fake-HDR screen effect.
        if (actions.hdrAvailable) {
            // Real HDR uses its own flag and callback and leaves effects untouched.
            ToggleRow(
                menuHost, "hdr", stringResource(R.string.mode_hdr), checked = actions.hdr,
                modifier = track("hdr"),
                onChange = actions.onHdr,
            )
        } else {
            // The fallback writes effects.hdr through the same copy-and-send path as the other
            // toggles.
            ToggleRow(
                menuHost,
                "fake-hdr",
                stringResource(R.string.drawer_fake_hdr),
                checked = effects.hdr,
                modifier = track("fake-hdr"),
                onChange = remember(actions, effects) {
                    { value -> actions.onEffects(effects.copy(hdr = value)) }
                },
            )
        }
    }
}
