/*
 * Builds the rows of a resolution menu by driving the Compose Composer by hand. The rows come in a
 * fixed order: a match-screen row, one row per scale, one row per aspect, then a custom row, each
 * drawn through MenuItem. Each click handler is kept in the composer's slot table inside its own
 * replaceable group and rebuilt only when a value it captures changes. Match-screen and scale rows
 * call pickResolution. Aspect rows only open a submenu through host.setOpen, and the custom row
 * sets editResolutionDelegate. Every startReplaceableGroup must be paired with endReplaceableGroup
 * in the same order on every pass, or the slot table gets out of step.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.GameResolution

/**
 * Body of the resolution anchored menu in [GameSettingsMenus]: a match-screen entry, one entry per
 * scale, one entry per aspect (opening that aspect's size submenu) and a custom-size entry.
 */
internal class GameSettingsMenusContent(
    private val matchScreen: String,
    private val resolution: GameResolution.Choice?,
    private val ready: Boolean,
    private val host: MenuHost,
    private val state: GameSettingsState,
    private val scope: String,
    private val editResolutionDelegate: MutableState<Boolean>,
    private val key: String,
    private val scaledLabels: Map<Float, String>,
    private val screen: Pair<Int, Int>,
    private val colors: ColorScheme,
    private val resKey: String,
) : Function4<ColumnScope, FocusRequester, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(anchoredMenu: ColumnScope, firstItemFocus: FocusRequester, composer: Composer, changed: Int) {
        var dirty = changed
        // If the caller has not said whether firstItemFocus changed, asks the composer and records
        // the answer as changed or unchanged in dirty.
        if (dirty and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(firstItemFocus)) 0x20 else 0x10)
        }
        // When the flags show no input changed and the composer allows skipping, the previous
        // output is kept and none of the rows below are rebuilt.
        if (dirty and 0x91 == 0x90 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    327431772,
                    dirty,
                    -1,
                    "com.taldevik.launcher.ui.GameSettingsMenus.<anonymous> (FrontEndSetup.kt:1214)"
                )
            }
            composer.startReplaceableGroup(1343982452)
            // The handler is rebuilt if any of host, state or scope changed, so it never calls
            // pickResolution with stale values.
            val matchInvalid = composer.changed(host) or composer.changedInstance(state) or composer.changed(scope)
            var onMatch = composer.rememberedValue()
            if (matchInvalid || onMatch === Composer.Empty) {
                // Passing null as the choice means match screen, which is why this row counts as
                // selected exactly when resolution is null.
                onMatch = { pickResolution(host, key, scope, state, null) }
                composer.updateRememberedValue(onMatch)
            }
            composer.endReplaceableGroup()
            // Only this first row receives firstItemFocus, so focus lands on the match-screen
            // entry when the menu opens.
            MenuItem(
                matchScreen,
                resolution == null,
                ready,
                null,
                null,
                null,
                firstItemFocus,
                null,
                onMatch as () -> Unit,
                composer,
                dirty shl 15 and 0x380000,
                184
            )
            // Scale rows pick their resolution directly.
            composer.startReplaceableGroup(1343985425)
            for (scale in GameResolution.scales) {
                val scaled = GameResolution.Scaled(scale)
                // getValue throws if scaledLabels has no entry for a scale in
                // GameResolution.scales, so the map must cover every scale.
                val title = scaledLabels.getValue(scale)
                val selected = resolution == scaled
                // The trailing text shows the pixel size the scale resolves to on the current
                // screen.
                val trailing = sizeLabel(GameResolution.resolve(scaled, screen))
                composer.startReplaceableGroup(46871541)
                val scaleInvalid = composer.changed(host) or composer.changedInstance(state) or
                    // scaled is also a key here, because each loop pass builds a handler for a
                    // different scale.
                    composer.changed(scope) or composer.changed(scaled)
                var onScale = composer.rememberedValue()
                if (scaleInvalid || onScale === Composer.Empty) {
                    onScale = { pickScaled(scaled, host, key, scope, state) }
                    composer.updateRememberedValue(onScale)
                }
                composer.endReplaceableGroup()
                MenuItem(title, selected, ready, trailing, null, null, null, null, onScale as () -> Unit, composer, 0, 240)
            }
            composer.endReplaceableGroup()
            // Aspect rows open a submenu keyed by [resKey] and the aspect label, listing that aspect's sizes.
            composer.startReplaceableGroup(1343998359)
            for (aspect in GameResolution.aspects) {
                val sizes = GameResolution.sizesFor(aspect, screen)
                val title = aspect.label
                // The row is marked selected when the current choice is one of the aspect's listed
                // sizes.
                val selected = resolution in aspect.sizes
                composer.startReplaceableGroup(46882713)
                // This formatter captures nothing, so it is built once and reused on every pass.
                var sizeText = composer.rememberedValue()
                if (sizeText === Composer.Empty) {
                    sizeText = { it: GameResolution.Fixed -> "${it.width}×${it.height}" }
                    composer.updateRememberedValue(sizeText)
                }
                composer.endReplaceableGroup()
                // For example, sizes 1280×720 and 1920×1080 give the trailing text "1280×720 ·
                // 1920×1080".
                val trailing = sizes.joinToString(" · ", transform = sizeText as (GameResolution.Fixed) -> CharSequence)
                // Builds the trailing arrow icon that shows the row opens a submenu. Its tint
                // comes from colors.onSurfaceVariant.
                val expand = composableLambda(composer, -1831779545, true) { innerComposer: Composer, innerChanged: Int ->
                    if (innerChanged and 3 == 2 && innerComposer.skipping) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            null,
                            Modifier,
                            colors.onSurfaceVariant,
                            innerComposer,
                            48,
                            4
                        )
                    }
                }
                composer.startReplaceableGroup(46887172)
                // The captured resKey is not a key here. The handler is rebuilt only when host or
                // aspect changes.
                val aspectInvalid = composer.changed(host) or composer.changedInstance(aspect)
                var onAspect = composer.rememberedValue()
                if (aspectInvalid || onAspect === Composer.Empty) {
                    onAspect = { setAspectOpen(host, resKey, aspect) }
                    composer.updateRememberedValue(onAspect)
                }
                composer.endReplaceableGroup()
                MenuItem(
                    title,
                    selected,
                    ready,
                    trailing,
                    expand,
                    null,
                    null,
                    null,
                    onAspect as () -> Unit,
                    composer,
                    24576,
                    224
                )
            }
            composer.endReplaceableGroup()
            // A fixed size only counts as custom when no aspect lists it.
            val fixed = (resolution as? GameResolution.Fixed)
                ?.takeIf { candidate ->
                    GameResolution.aspects.none { candidate in it.sizes }
                }
            val customTitle: String
            // Each branch opens its own group, so the composer keeps the slots of the plain title
            // apart from those of the formatted one.
            if (fixed == null) {
                composer.startReplaceableGroup(1344020548)
                customTitle = stringResource(R.string.mode_res_custom, composer, 0)
            } else {
                composer.startReplaceableGroup(1344022065)
                // Fills the custom-value string with the width and height of the fixed size.
                customTitle = stringResource(
                    R.string.mode_res_custom_value,
                    arrayOf<Any>(fixed.width, fixed.height),
                    composer,
                    0
                )
            }
            composer.endReplaceableGroup()
            // The custom row's trailing text is the aspect label for the size's width and height,
            // and it is absent when there is no custom size.
            val customTrailing = fixed?.let { GameResolution.aspectLabel(it.width, it.height) }
            composer.startReplaceableGroup(1344030837)
            val editInvalid = composer.changed(editResolutionDelegate)
            var onCustom = composer.rememberedValue()
            if (editInvalid || onCustom === Composer.Empty) {
                // Sets the shared flag to true. This row changes no resolution itself.
                onCustom = { editResolutionDelegate.value = true }
                composer.updateRememberedValue(onCustom)
            }
            composer.endReplaceableGroup()
            // The custom row is selected only when the current choice is a fixed size that no
            // aspect lists.
            MenuItem(
                customTitle,
                fixed != null,
                ready,
                customTrailing,
                null,
                null,
                null,
                null,
                onCustom as () -> Unit,
                composer,
                0,
                240
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * These helpers keep no state. They only forward the values captured by the click handlers.
     */
    companion object {
        private fun pickScaled(
            scaled: GameResolution.Scaled,
            host: MenuHost,
            key: String,
            scope: String,
            state: GameSettingsState
        ) {
            // Records the given scale as the chosen resolution through the same path as the
            // match-screen row.
            pickResolution(host, key, scope, state, scaled)
        }

        private fun setAspectOpen(
            host: MenuHost,
            resKey: String,
            aspect: GameResolution.Aspect
        ) {
            // For example, resKey "res" and aspect label "16:9" open the submenu keyed "res-16:9".
            host.setOpen("$resKey-${aspect.label}")
        }
    }
}
