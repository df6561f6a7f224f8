/*
 * Collects GlassesSettings from a flow, storing each value on the activity before recomputing
 * glasses, Joy-Con tracking and hand-camera state.
 */
package com.taldevik.launcher

import com.taldevik.launcher.glasses.GlassesSettings
import kotlinx.coroutines.flow.FlowCollector

private class GlassesSettingsCollector(val activity: SessionActivity) : FlowCollector<GlassesSettings> {
    /**
     * The field is assigned first so the three update calls that follow read the new settings.
     */
    override suspend fun emit(value: GlassesSettings) {
        activity.glassesSettings = value
        activity.onGlassesChanged()
        activity.updateJoyConTracking()
        activity.updateHandCamera()
    }
}
