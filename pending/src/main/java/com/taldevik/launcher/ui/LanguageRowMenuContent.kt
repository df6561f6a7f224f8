package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import com.taldevik.launcher.core.AppLanguage

/**
 * Body of the language anchored menu in [LanguageRow]: a system-default entry (the empty tag)
 * followed by every supported language under its native name. Picking an entry closes the menu.
 */
internal class LanguageRowMenuContent
    (
    private val systemLabel: String,
    private val chosen: String,
    private val host: MenuHost,
    private val onPick: (String) -> Unit,
) : Function4<ColumnScope, FocusRequester, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(anchoredMenu: ColumnScope, firstItemFocus: FocusRequester, composer: Composer, changed: Int) {
        // The 0x30 bits hold the change state of firstItemFocus. When unset, it is compared here
        // and recorded as 0x20 for changed or 0x10 for unchanged.
        var dirty: Int = changed
        if ((dirty and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(firstItemFocus)) 0x20 else 0x10)
        }
        // Skipped only when the bits under 0x91 read 0x90, meaning firstItemFocus is unchanged and
        // nothing is forced.
        if ((dirty and 0x91) == 0x90 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1151814427,
                    dirty,
                    -1,
                    "com.taldevik.launcher.ui.LanguageRow.<anonymous>.<anonymous>.<anonymous> (FrontEndSetup.kt:1375)"
                )
            }
            composer.startReplaceableGroup(-1708879836)
            val systemInvalid = composer.changed(host) or composer.changed(onPick)
            var onSystem = composer.rememberedValue()
            if (systemInvalid || onSystem === Composer.Empty) {
                // The menu is closed before the pick is reported. The empty tag stands for the
                // system default, so this row is selected when chosen is "".
                onSystem = { host.setOpen(null); onPick("") }
                composer.updateRememberedValue(onSystem)
            }
            composer.endReplaceableGroup()
            MenuItem(
                systemLabel, (chosen == ""), false, null, null,
                null, firstItemFocus, null, onSystem as () -> Unit,
                composer,
                dirty shl 15 and 0x380000,
                188,
            )
            for (tag: String in AppLanguage.supported) {
                val title = AppLanguage.nativeName(tag)
                val selected = (chosen == tag)
                composer.startReplaceableGroup(-258269984)
                // The tag is part of the key, so each row's cached callback reports its own tag
                // even if the supported list changes order.
                val tagInvalid = composer.changed(host) or composer.changed(onPick) or composer.changed(tag)
                var onTag = composer.rememberedValue()
                if (tagInvalid || onTag === Composer.Empty) {
                    onTag = { host.setOpen(null); onPick(tag) }
                    composer.updateRememberedValue(onTag)
                }
                composer.endReplaceableGroup()
                MenuItem(
                    title, selected, false, null,
                    null, null, null, null, onTag as () -> Unit,
                    composer,
                    0,
                    252,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
