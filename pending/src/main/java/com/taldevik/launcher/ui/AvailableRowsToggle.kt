package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.taldevik.launcher.session.ComponentsManager

/** Toggle trailing content: a stable/nightly switch, shown only for
 *  rows with a paired alternative. */
internal class AvailableRowsToggle(
    private val selected: ComponentsManager.CatalogItem,
    private val nightly: ComponentsManager.CatalogItem,
    private val busy: String?,
    private val stable: ComponentsManager.CatalogItem,
    private val nightlyPicked: SnapshotStateMap<String, Boolean>,
) : Function2<Composer, Int, Unit> {

    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the low two bits of changed equal 2 and the composer allows skipping;
        // any other value recomposes the toggle.
        if (changed and 3 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -679181204,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous> (ComponentsPage.kt:623)"
                )
            }
            // Identity check, not equality: the switch reads nightly only when the shown item is
            // the very nightly instance.
            val isNightly = selected === nightly
            val enabled = busy == null
            composer.startReplaceableGroup(-300332621)
            // The click handler is rebuilt when any of the three items changes, so it never acts
            // on stale items.
            val invalid = composer.changed(stable) or composer.changed(selected) or composer.changed(nightly)
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue == Composer.Empty) {
                // Tapping flips the channel, keyed by the stable file: true when stable is shown,
                // false when nightly is shown.
                rememberedValue = { nightlyPicked[stable.file] = selected !== nightly }
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceableGroup()
            ChannelToggle(
                nightly = isNightly,
                enabled = enabled,
                onToggle = rememberedValue as Function0<Unit>,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

}
