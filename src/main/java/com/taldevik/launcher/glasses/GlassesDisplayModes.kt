package com.taldevik.launcher.glasses

/** Which display settings apply to which output of the glasses. */
object GlassesDisplayModes {
    /** The profile in use: VR while SteamVR drives the glasses, else 3D or 2D by [sbs]. */
    fun profile(sbs: Boolean, vr: Boolean): GlassesDisplayProfile = when {
        vr -> GlassesDisplayProfile.VR
        sbs -> GlassesDisplayProfile.THREE_D
        else -> GlassesDisplayProfile.TWO_D
    }

    /** The resolution key chosen for [profile]; "" for automatic (or inherit, for VR). */
    fun choice(settings: GlassesSettings, profile: GlassesDisplayProfile): String =
        settings.resolutions[profile].orEmpty()
}
