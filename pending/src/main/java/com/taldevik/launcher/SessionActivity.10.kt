package com.taldevik.launcher

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.OnScreenControls
import com.taldevik.launcher.input.SteamTouchControls
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.GameProfileFollowState
import com.taldevik.launcher.session.GameProfileInventoryCache
import com.taldevik.launcher.session.LatestRequestCoordinator
import com.taldevik.launcher.session.ProtonDefault
import com.taldevik.launcher.session.SelectedGameProfile
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.WinComponents
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import com.taldevik.launcher.ui.InputSurfaceView
import com.taldevik.launcher.ui.SecondScreenPresentation

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {

    @Volatile var drawerGameInventoryRevision = 0L

    val uiHandler = Handler(Looper.getMainLooper())
    private val drawerGameInventory = GameProfileInventoryCache<Library.SteamGame>()
    val drawerGameProfileFollowState = GameProfileFollowState()
    private val drawerGameProfileRefreshes = LatestRequestCoordinator<DrawerGameProfileRefresh>()
    private var drawerGameProfileSelectionMade = false

    var onScreenControls: OnScreenControls? = null
    private var bottomInputControls: OnScreenControls? = null
    private var unfoldedColumn: LinearLayout? = null
    private var swappedInputSurface: InputSurfaceView? = null
    var secondScreenPresentation: SecondScreenPresentation? = null
    private var steamTouchControls: SteamTouchControls? = null
    var backTapOpenedDrawer = false
    private var pendingFieldKeyboard = false
    private var fieldKeyboardOnPrimary = false
    private var fieldKeyboardImeShown = false

    fun dismissFieldKeyboard() {
        pendingFieldKeyboard = false
        if (fieldKeyboardOnPrimary) hidePrimaryKeyboard()
    }

    /**
     * Only a hide that follows a show clears the primary keyboard flag; hides with no earlier show
     * change nothing.
     */
    fun onPrimaryImeChanged(visible: Boolean) {
        if (visible) {
            fieldKeyboardImeShown = true
        } else if (fieldKeyboardImeShown) {
            fieldKeyboardImeShown = false
            fieldKeyboardOnPrimary = false
        }
        updateDesktopKeyboardButton()
    }

    /**
     * The preference is divided by 100, so a value of 75 gives alpha 0.75.
     */
    private fun onScreenOpacityAlpha(): Float = ControllerPrefs.onScreenOpacity(this) / 100f

    private fun applyOnScreenOpacity() {
        val alpha = onScreenOpacityAlpha()
        onScreenControls?.alpha = alpha
        bottomInputControls?.alpha = alpha
        unfoldedColumn?.alpha = alpha
        swappedInputSurface?.alpha = alpha
        secondScreenPresentation?.controlsView?.alpha = alpha
        // Controls being edited stay fully opaque.
        steamTouchControls?.let { it.alpha = if (it.isEditing) 1f else alpha }
    }

    private fun updateControllerPrefs(change: () -> Unit) {
        // The change runs first so the read below sees it.
        change()
        val settings = ControllerPrefs.read(this)
        setControllerSettings(settings)
        onScreenControls?.reload()
        bottomInputControls?.reload()
        unfoldedPanel?.reload()
    }

    private fun performBackAction(inverted: Boolean) {
        val state = SessionState
        // The inverted flag flips the backActionsInverted setting; in steam mode the quick access
        // menu opens when exactly one of them is set.
        if (state.mode == "steam" && (backActionsInverted xor inverted)) {
            triggerSteamQam()
            return
        }
        if (dockedTouchOnly) return
        drawerOpen = !drawerOpen
        // Only a non-inverted back action that opens the drawer is recorded here.
        backTapOpenedDrawer = drawerOpen && !inverted
    }

    private fun handleHomeGuideIntent(incoming: Intent?) {
        if (incoming == null || incoming.action != "com.taldevik.launcher.HOME_GUIDE") return
        // The action is cleared and stored back on the activity so the same guide request is not
        // handled a second time.
        incoming.action = null
        this.intent = incoming
        if (SessionState.suspended) {
            SessionService.resume(this)
        } else if (SessionState.running && SessionState.mode == "steam") {
            sendSteamGuide()
        }
    }

    private fun refreshDrawerComponents() {
        Thread({
            // A failed apply counts as nothing applied and a failed snapshot leaves the drawer
            // components null; the toast appears only when something was applied.
            val updated = runCatching { ComponentsManager.applyQueued(this) }
                .getOrDefault(emptyList())
            val installed = runCatching { ComponentsManager.snapshot(this) }.getOrNull()
            val defaultProton = installed?.let { snapshot ->
                runCatching {
                    ProtonDefault.selectedId(this, snapshot.protons.map(ComponentsManager.ProtonView::proton))
                }.getOrNull()
            }
            uiHandler.post {
                drawerComponents = installed
                drawerDefaultProton = defaultProton
                if (updated.isNotEmpty()) {
                    Toast.makeText(
                        this,
                        getString(R.string.main_applied, updated.joinToString(", ")),
                        Toast.LENGTH_LONG).show()
                }
            }
        }, "drawer-components").start()
    }

    /**
     * When following Steam the frame generation target depends on the session: the active game in
     * steam mode, the session's or launch intent's game id in run mode.
     */
    private fun frameGenTargetGameId(): Long? {
        if (!drawerGameProfileFollowState.followsSteam) return drawerGameProfileId
        return when (SessionState.mode) {
            "steam" -> frameGenActiveGameId
            "run" -> SessionState.gameId?.toLongOrNull()
                ?: intent.getStringExtra("gameId")?.toLongOrNull()
            else -> drawerGameProfileId
        }
    }

    fun loadFrameGenFor(appId: Long?) {
        // A null id loads the global mode and never reports a per-game override.
        val gameId = appId?.toString()
        frameGen = FrameGen.mode(this, gameId)
        frameGenHasGameOverride = appId != null &&
            FrameGen.hasGameOverride(this, appId.toString())
    }

    fun selectDrawerGameProfile(appId: Long?) {
        // Manual selection stops following Steam, so the id must be set before
        // frameGenTargetGameId, which then returns it.
        drawerGameProfileFollowState.selectManually()
        drawerGameProfileSelectionMade = true
        drawerGameProfileId = appId
        loadFrameGenFor(frameGenTargetGameId())
        drawerGameProfileRefresh = drawerGameProfileRefresh.retrying()
        readDrawerTextureFiltering(appId)
        refreshDrawerGameProfile()
    }

    private fun readDrawerTextureFiltering(appId: Long?) {
        // A null id clears both filtering values.
        val filtering = appId?.let { SessionPrefs.gameTextureFiltering(this, it.toString()) }
        drawerTextureAnisotropy = filtering?.anisotropy
        drawerTextureLodBias = filtering?.lodBias
    }

    /**
     * When submit returns false no thread is started here; the loop below always handles only the
     * latest queued request and ends once takeLatest returns null.
     */
    fun refreshDrawerGameProfile() {
        val refreshRequest = DrawerGameProfileRefresh(
            drawerGameProfileFollowState.followsSteam,
            drawerGameProfileId,
            drawerGameInventoryRevision)
        if (!drawerGameProfileRefreshes.submit(refreshRequest)) return
        Thread({
            while (true) {
                val request = drawerGameProfileRefreshes.takeLatest() ?: break
                val result = resolveDrawerGameProfileRefresh(request.value)
                uiHandler.post {
                    // A newer request supersedes this result.
                    if (!drawerGameProfileRefreshes.isLatest(request)) return@post
                    applyDrawerGameProfileRefresh(request.value, result)
                }
            }
        }, "drawer-game-profile").start()
    }

    private fun resolveDrawerGameProfileRefresh(
        refresh: DrawerGameProfileRefresh): DrawerGameProfileResult {
        return try {
            // The revision in the request is passed to the inventory cache, and the lambda is what
            // loads the launchable game list.
            val games = drawerGameInventory.get(refresh.inventoryRevision) {
                Library.launchableGames(this)
            }
            // Games whose profile key is not numeric are dropped, and the rest are sorted by id,
            // so keys "570", "custom", "440" give [440, 570].
            val library = games.mapNotNull { game ->
                game.profileKey.toLongOrNull()?.let { it to game.name }
            }.sortedBy(Pair<Long, String>::first)
            val libraryIds = library.mapTo(linkedSetOf(), Pair<Long, String>::first)
            // While following Steam the id comes from, in order: the selected or active installed
            // Steam app, the running session's game id, then the requested id.
            val appId = if (refresh.followsSteam) {
                val active = AgentGuest.activeSteamAppId(this, libraryIds)
                AgentGuest.selectedOrActiveInstalledSteamAppId(
                    runCatching {
                        AgentGuest.selectedSteamAppId(this)
                    },
                    active,
                    libraryIds)
                    ?: SessionState.gameId?.toLongOrNull()
                    ?: refresh.requestedAppId
            } else {
                refresh.requestedAppId
            }
            val selected = appId?.let { resolveDrawerGameProfile(it, games) }
            DrawerGameProfileResult(library, appId, selected)
        } catch (e: Exception) {
            DrawerGameProfileResult(emptyList(), refresh.requestedAppId, null, e)
        }
    }

    private fun applyDrawerGameProfileRefresh(
        refresh: DrawerGameProfileRefresh,
        result: DrawerGameProfileResult) {
        val error = result.error
        if (error != null) {
            // Log only the first failure of a run of failures.
            if (!drawerGameProfileRefresh.failed) Log.w(TAG, "Could not refresh the selected game profile", error)
            drawerGameProfileRefresh = drawerGameProfileRefresh.failed()
            return
        }
        drawerGameProfileRefresh = drawerGameProfileRefresh.succeeded(result)
        // Both must still follow Steam, so a manual pick made while this refresh ran keeps its own
        // id.
        if (refresh.followsSteam && drawerGameProfileFollowState.followsSteam) {
            drawerGameProfileId = result.selectedAppId
            loadFrameGenFor(result.selectedAppId)
            readDrawerTextureFiltering(result.selectedAppId)
        }
    }

    private fun resolveDrawerGameProfile(
        selectedAppId: Long,
        games: List<Library.SteamGame>): SelectedGameProfile? {
        val selectedGame = games.firstOrNull { it.profileKey == selectedAppId.toString() }
            ?: return null
        // Uses the cached drawer components, falling back to a fresh snapshot when none are loaded
        // yet.
        val installed = drawerComponents ?: ComponentsManager.snapshot(this)
        val protonIds = installed.protons.map(ComponentsManager.ProtonView::proton)
        val gameId = selectedGame.profileKey
        val gameProton = ProtonDefault.gameChoice(this, gameId)
        return SelectedGameProfile.resolve(
            selectedAppId,
            games,
            SessionPrefs.fexPreset(this),
            GameEnvironmentStore.read(this),
            installed,
            ProtonDefault.selectedId(this, protonIds),
            gameProton,
            ProtonDefault.gameSelectedId(this, gameId, protonIds),
            ComponentsManager.gameComponents(this, gameId),
            WinComponents.picks(this, gameId),
            FrameGen.mode(this, gameId),
            !FrameGen.hasGameOverride(this, gameId))
    }

    private fun swapDrawerComponent(protonId: String, comp: String, value: String) {
        Thread({
            runCatching {
                ComponentsManager.write(this, protonId, comp, value)
                uiHandler.post {
                    if (Library.isSteamSession(SessionState.mode)) {
                        // The work dir is the game's stored preference, then its own work dir,
                        // then its executable's folder; a failed lookup passes null.
                        val rwdir = try {
                            Library.find(this, SessionState.gameId ?: "")?.let { g ->
                                SessionPrefs.gameWorkDir(this, g.profileKey)
                                    ?: (g.workDir ?: g.exe.parent) } } catch (_: Exception) { null }
                        GuestEnv.applySteamComponentFiles(this, rwdir, SessionState.mode)
                    }
                    updateDesktopKeyboardButton()
                }
            }.onFailure { err ->
                if (err !is ComponentsManager.DowngradeRefusedException)
                    uiHandler.post {
                        Toast.makeText(this, getString(R.string.main_failed, err), Toast.LENGTH_LONG).show()
                    }
            }
        }, "drawer-components-swap").start()
    }

    companion object {
        private const val TAG = "SessionActivity"
    }
}
