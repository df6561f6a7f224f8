package com.taldevik.launcher

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.launcher.frontend.GameFileSync
import com.taldevik.launcher.sync.Syncthing
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.lab.LabOverlay
import com.taldevik.launcher.gpu.TpUbwcHint
import com.taldevik.launcher.input.ShortcutsRelay
import com.taldevik.launcher.runtime.BwrapSpawner
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.RootSpawner
import com.taldevik.launcher.session.CrashHandler
import com.taldevik.launcher.session.GpuClockPin
import com.taldevik.launcher.session.QuestExperimental
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.amazon.AmazonBackend
import com.taldevik.launcher.stores.battlenet.BattleNetBackend
import com.taldevik.launcher.stores.ea.EaBackend
import com.taldevik.launcher.stores.epic.EpicBackend
import com.taldevik.launcher.stores.gamejolt.GameJoltBackend
import com.taldevik.launcher.stores.gog.GogBackend
import com.taldevik.launcher.stores.gog.GogComet
import com.taldevik.launcher.stores.itch.ItchBackend
import com.taldevik.launcher.stores.rockstar.RockstarBackend
import com.taldevik.launcher.stores.steam.SteamBackend
import com.taldevik.launcher.stores.ubisoft.UbisoftBackend
import com.taldevik.launcher.stores.xbox.XboxBackend
import com.taldevik.launcher.ui.BuildWatermark
import com.taldevik.launcher.ui.Themes
import com.taldevik.launcher.update.AppUpdates

class App : Application() {

    override fun attachBaseContext(base: Context) {
        // The language wrapper is applied to the base context before super, so resources resolve
        // in the chosen app language.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Passes each system configuration change on to AppLanguage.
        AppLanguage.systemChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        Themes.loadGradient(this)
        BuildWatermark.install(this)
        HomeApp.trackRecents(this)
        // The xbox.com login WebViews run in their own process, ":xboxlogin", with their
        // own WebView data directory.
        val processName = if (Build.VERSION.SDK_INT >= 28) {
            getProcessName()
        } else {
            // Before API 28 the name comes from the running process list; if no entry matches, it
            // stays null and the full startup below runs.
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
        }
        // A lab build staged on the Updates page is loaded before anything else runs.
        LabOverlay.load(this, processName == null || processName == packageName)
        if (processName == "$packageName:xboxlogin") {
            // The suffix must be set before this process creates any WebView; below API 28 no
            // suffix is set.
            if (Build.VERSION.SDK_INT >= 28) WebView.setDataDirectorySuffix("xbox")
            return
        }
        // The xcloud viewer's WebView gets its own data directory as well.
        if (processName == "$packageName:xboxcloud") {
            if (Build.VERSION.SDK_INT >= 28) WebView.setDataDirectorySuffix("xboxcloud")
            return
        }
        // The xcloud streamer's native process only needs the store account state.
        if (processName == "$packageName:xcloudnative") {
            StoresState.init(this)
            return
        }
        // The VR recovery, RGB diagnostic and Steam shortcuts sync processes skip the
        // full startup below.
        if (processName == "$packageName:vr_recovery" ||
            processName == "$packageName:rgb_diagnostic" ||
            processName == "$packageName:shortcuts_sync") return
        // Installed ahead of the remaining startup steps.
        CrashHandler.install(this)
        // Keeps the app bound to the shortcuts companion while one of its activities is started.
        ShortcutsRelay.Holder.install(this)
        SteamIntegration.syncShortcutsListing(this)
        QuestExperimental.initialize(this)
        SessionPrefs.applyNtsyncDefault(this)
        SessionPrefs.settleGpuDriverMode(this)
        // Before any Vulkan driver loads in this process; a later change needs a restart.
        TpUbwcHint.applyToProcess(this)
        AppUpdates.init(this)
        DownloadSource.init(this)
        // Returns at once; the packs load on a background thread while startup continues.
        prefetchAddonPacks()
        // Undo a CPU/GPU clock pin left behind by a session that didn't clean up.
        GpuClockPin.clearLeftover(this)
        Glasses.init(this)
        GlassesMenuMirror.initialize(this)
        BwrapSpawner.start(this)
        RootSpawner.start(this)
        GameFileSync.start(this)
        // Storefront accounts and backends.
        StoresState.init(this)
        StoresState.register(GogBackend)
        StoresState.register(EpicBackend)
        StoresState.register(AmazonBackend)
        StoresState.register(ItchBackend)
        StoresState.register(XboxBackend)
        StoresState.register(BattleNetBackend)
        StoresState.register(EaBackend)
        StoresState.register(UbisoftBackend)
        StoresState.register(RockstarBackend)
        StoresState.register(GameJoltBackend)
        StoresState.register(SteamBackend)
        // File sync reads its switch and follows the foreground from here on.
        Syncthing.init(this)
    }

    /**
     * Ensures the add-on packs for features that are already set up, on a background
     * thread, then loads hand tracking. Failures are only logged.
     */
    private fun prefetchAddonPacks() {
        Thread({
            // Any exception ends the whole block, so later packs and hand tracking are skipped
            // after the first failure.
            runCatching {
                // The PROOT and DIRECTAUDIO packs are fetched only once the Linux runtime root
                // directory exists.
                if (LinuxRuntime.rootDir(this).isDirectory) {
                    AddonPack.PROOT.ensure(this)
                    AddonPack.DIRECTAUDIO.ensure(this)
                }
                if (GogComet.enabled(this)) AddonPack.COMET.ensure(this)
                if (StoreAccounts.signedInAs(this, Store.XBOX) != null) AddonPack.XBOX.ensure(this)
                HandTracking.load(this)
            }.onFailure { e ->
                Log.w("App", "add-on pack prefetch failed", e)
            }
        }, "addon-packs").start()
    }

}
