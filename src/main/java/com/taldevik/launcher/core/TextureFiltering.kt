package com.taldevik.launcher.core

/** The texture filtering overrides a game may get from the guest's Vulkan layer. */
object TextureFiltering {
    /** Anisotropic filtering levels; 0 leaves the game's own choice. */
    val ANISOTROPY = listOf(0, 2, 4, 8, 16)

    /** Mip LOD bias values; "0" leaves the game's own, "auto" follows the render scaling. */
    val LOD_BIAS = listOf("0", "auto", "-2", "-1.5", "-1", "-0.5", "0.5", "1")
}
