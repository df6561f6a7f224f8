/*
 * Builds the drawer's screen-effects section as a composable lambda: a look picker followed by
 * five toggles, each reporting changes through DrawerActions instead of changing state itself.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.Look
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.gpu.ScreenEffects

internal fun screenEffectsGroup(
    host: MenuHost,
    preset: Look?,
    track: (String) -> Modifier,
    actions: DrawerActions,
    effects: ScreenEffects,
): @Composable ColumnScope.() -> Unit {
    return {
        val looks = ScreenEffectLooks.LOOKS
        // Pairs each look's name, which serves as the choice key, with its localized label.
        val lookOpts = looks.map { it.name to stringResource(it.label) }
        // With no preset, a custom entry is prepended and preselected; a chosen key that matches
        // no look's name, as custom does unless a look shares it, leaves the settings untouched.
        ChoiceRow(host, "look", stringResource(R.string.drawer_look), null,
            if (preset == null)
                listOf("custom" to stringResource(R.string.drawer_look_custom)) + lookOpts
            else lookOpts,
            preset?.name ?: "custom", modifier = track("look")) { key ->
            ScreenEffectLooks.LOOKS.firstOrNull { it.name == key }?.let { l ->
                l.scalingMode?.let { actions.onUpscaler(it) }
                // The look's scaling mode, when it sets one, is applied before its effects replace
                // the current ones wholesale.
                actions.onEffects(l.effects)
            }
        }
        // Each toggle copies the current effects with one flag changed, so every other field keeps
        // its value.
        ToggleRow(host, "fxaa", stringResource(R.string.drawer_fxaa), null,
            effects.fxaa, modifier = track("fxaa")) { actions.onEffects(effects.copy(fxaa = it)) }
        ToggleRow(host, "toon", stringResource(R.string.drawer_toon), null,
            effects.toon, modifier = track("toon")) { actions.onEffects(effects.copy(toon = it)) }
        ToggleRow(host, "crt", stringResource(R.string.drawer_crt), null,
            effects.crt, modifier = track("crt")) { actions.onEffects(effects.copy(crt = it)) }
        ToggleRow(host, "ntsc", stringResource(R.string.drawer_ntsc), null,
            effects.ntsc, modifier = track("ntsc")) { actions.onEffects(effects.copy(ntsc = it)) }
        ToggleRow(host, "fake-hdr", stringResource(R.string.drawer_fake_hdr), null,
            effects.hdr, modifier = track("fake-hdr")) { actions.onEffects(effects.copy(hdr = it)) }
    }
}
