package com.taldevik.launcher.ui

import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.runtime.DeckyManager
import com.taldevik.launcher.runtime.DeckyStore
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SteamLibraries

/**
 * Everything the per-game (and profile) settings screen needs.
 */
class ModeSettings(
        val mode: String,
        /** Resolved resolution label. */
        val resolution: String,

        /** The real panel resolution. */
        val panelSize: Pair<Int, Int> = 1280 to 720,
        val hdr: Boolean,
        /** Why HDR is locked, or null. */
        val hdrReason: String?,
        /** GPU driver tier per game, e.g. "stable"; null = not set. */
        val gpuDrivers: String? = null,

        /** The Upscaler preset to edit. */
        val upscaler: Int = 0,
        /** WSI-layer RCAS sharpness; shown on FSR presets only. */
        val upscaleSharpness: Int = 75,
        val touchMode: String,
        val suspendPolicy: String,
        val steamDownloadsInBackground: Boolean = false,
        val pipSupported: Boolean = false,
        val pipAutoEnter: Boolean = false,
        val oscMode: String?,
        /** SDL X/B back-button swap. */
        val backActionsInverted: Boolean = false,
        val directAudio: Boolean?,
        val mic: Boolean?,
        /** Where installed games go. Null = not yet loaded. */
        val gameStorage: String? = null,
        /** The storage locations offered in the picker. */
        val storageOptions: List<GameStorage.Option> = emptyList(),
        val storageDiagnostics: Boolean = false,
        /** The chosen games storage is FAT32 (no files of 4 GB or more). */
        val storageFat32: Boolean = false,
        /** The FEX preset to apply; null = n/a. */
        val fexPreset: String? = null,
        /** Force SSBS for the game. */
        val forceSsbs: Boolean = false,
        /** Sync presentation backend (global). Null = loading. */
        val syncBackend: String? = null,
        /** Picture-position preset (global). Null = loading. */
        val picturePosition: String? = null,
        /** 16:9 stretch. Null = loading. */
        val stretch16x9: Boolean? = null,
        /** Integer scaling (global). Null hides the row. */
        val integerScaling: Boolean? = null,
        /**
         * Steam client binary (per-game opt-in): null / "32" = x86
         * (default), "64" = native x64 via FEX.
         * Install-time — changing it shows the repair banner.
         */
        val steamClientArch: String? = null,
        /**
         * When leaving a game, restore Gaming Mode instead of falling to
         * the desktop. Null = loading.
         */
        val returnAfterGame: Boolean? = null,
        /** Steam shader pre-caching (global). Null = loading. */
        val shaderPrecache: Boolean? = null,
        /**
         * Set when an install-time change (e.g. steamClientArch) was saved
         * but can't be applied yet; the sheet shows a repair banner
         * meanwhile.
         */
        val steamRepairQueued: Boolean = false,

        /** MangoHud performance overlay (global). Default on. */
        val mangoapp: Boolean = true,
        /** Steam controller state (global); null = hidden. */
        val steamController: String? = null,
        /**
         * Gamepadize Steam's Gaming Mode (global). Null = not loaded yet.
         */
        val unfoldedControls: Boolean? = null,
        /** Also use the unfolded controls with a controller; default off. */
        val unfoldedControlsWithController: Boolean = false,
        /** Start Steam Gaming Mode at launcher startup (global). */
        val runSteamAtStartup: Boolean = false,
        /**
         * Boot video on Steam start (global): null = "Auto"; "None" = off;
         * anything else = a specific file name.
         */
        val bootMovie: String? = null,
        /** Also play sound on boot — default on. */
        val bootMovieSound: Boolean = true,
        /**
         * User-imported boot movie file name — shown in the picker's
         * "imported" row. Null = none imported.
         */
        val bootMovieCustomName: String? = null,
        /** True while an import is staging the file in. */
        val bootMovieImporting: Boolean = false,
        /**
         * 0-100 while an import is staging, -1 when idle — drives the
         * inline picker's progress bar.
         */
        val bootMovieProgress: Int = -1,

        /** Steam integration state; null keeps every Deck control hidden. */
        val integration: SteamIntegration.State? = null,
        /** Installed Decky version; null = missing. */
        val deckyInstalled: String? = null,
    /** Latest Decky release, or null (can't check / checking). */
    val deckyLatestRelease: DeckyManager.Release? = null,
    /** The selected Decky branch. */
    val deckyBranch: Int = 0,
    val deckyChecking: Boolean = false,
    val deckyStage: String? = null,
    val deckyPercent: Int = -1,
    /** The binary download inside either flow (update or install). */
    val deckyDownloadingBinary: Boolean = false,
    val deckyEnabled: Boolean = false,
    val deckySessionRunning: Boolean = false,
    /** The Decky plugins installed. */
    val deckyPlugins: List<DeckyStore.Installed> = emptyList(),
    /** The plugin store listing; null until it is loaded. */
    val deckyStore: List<DeckyStore.Plugin>? = null,
    /** Loading the plugin store listing failed. */
    val deckyStoreFailed: Boolean = false,
    /** The extra Steam library folders (at most four). */
    val steamLibraries: List<SteamLibraries.Entry> = emptyList(),
)
