package com.taldevik.launcher

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.Lossless
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.session.SessionLoadingDecision
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPipController
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.xr.XrMenuHost
import com.taldevik.launcher.ui.AgentPetHost
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SessionActivity : ComponentActivity(), SurfaceHolder.Callback, AgentPetHost, XrMenuHost {
  companion object {
    private val frameGenGlobalLock = Any()
    private val frameGenGlobalGeneration = AtomicLong()
  }

  private class EndHint(val text: String, val evenOnSuccess: Boolean = false, val repair: Boolean = false)

  internal val uiHandler = Handler(Looper.getMainLooper())
  internal val frameGenInventoryLock = Any()

  internal lateinit var loading: LoadingState
  private lateinit var pip: SessionPipController
  private var watching = false
  private var ended = false
  private var closeAtOnce = false

  @Volatile
  internal var steamVrRequestGeneration = 0L

  @Volatile
  internal var drawerGameInventoryRevision = 0L

  private val frameGenRequests = AtomicInteger()
  /**
   * Each new instance takes the next global generation. Only the newest SessionActivity passes the
   * generation checks, so frame-gen work still running for an older instance is dropped.
   */
  private val frameGenActivityGeneration = frameGenGlobalGeneration.incrementAndGet()
  @Volatile
  private var frameGenActivityActive = false
  private val frameGenForcePending = AtomicBoolean(false)

  @Volatile
  private var appliedFrameGenMode: FrameGen.Mode? = null

  @Volatile
  private var appliedFrameGenHz: Float? = null
  private var pacedFrameGenMode: FrameGen.Mode? = null
  @Volatile
  internal var frameGenInventoryIds: Set<Long>? = null

  @Volatile
  private var frameGenInventoryRevision = 0L
  private val frameGenInventoryRetryScheduled = AtomicBoolean(false)
  private val frameGenInventoryRefreshScheduled = AtomicBoolean(false)
  @Volatile
  private var frameGenInventoryRefreshDue = false
  @Volatile
  private var frameGenInventoryLastAttemptAt = 0L
  @Volatile
  private var frameGenInventoryMissedAppId = 0L

  private fun scheduleFrameGenInventoryRefresh() {
    // Only one refresh is pending at a time.
    if (!frameGenInventoryRefreshScheduled.compareAndSet(false, true)) return
    uiHandler.postDelayed({
      frameGenInventoryRefreshScheduled.set(false)
      if (frameGenActivityActive && !isFinishing && !isDestroyed) {
        frameGenInventoryRefreshDue = true
        applyFrameGen()
      }
    }, 15_000L)
  }

  // A launched game decides the mode directly; otherwise the active Steam app
  // among the known installed games does.
  private fun frameGenModeForActiveGame(request: Int): FrameGen.Mode {
    val appId = if (SessionState.mode == "run") {
      SessionState.gameId?.toLongOrNull() ?: intent.getStringExtra("gameId")?.toLongOrNull()
    } else {
      val launchable = LibraryCache.load(this).mapNotNull { it.profileKey.toLongOrNull() }.toSet()
      // The cache is kept only if the focused app resolves to an installed Steam app among the
      // known ids. Otherwise it is dropped and the throttle is reset so the next lookup fetches at
      // once.
      if (frameGenInventoryRefreshDue) {
        val focused = AgentGuest.focus(this)?.takeIf { it.has("focusedApp") }?.optLong("focusedApp")
        val cachedValid = synchronized(frameGenInventoryLock) {
          frameGenInventoryRefreshDue = false
          val cached = frameGenInventoryIds
          val valid = cached != null && focused != null &&
            AgentGuest.focusedInstalledSteamAppId(focused, launchable + cached) != null
          if (!valid) {
            frameGenInventoryIds = null
            frameGenInventoryLastAttemptAt = 0L
          }
          valid
        }
        if (cachedValid) scheduleFrameGenInventoryRefresh()
      }
      val requestRevision = drawerGameInventoryRevision
      // A change of drawer revision invalidates the cached ids and the throttle.
      val installed = synchronized(frameGenInventoryLock) {
        if (frameGenInventoryRevision != requestRevision) {
          frameGenInventoryIds = null
          frameGenInventoryRevision = requestRevision
          frameGenInventoryLastAttemptAt = 0L
        }
        frameGenInventoryIds
      }
      var fetchedInstalledOnThisPass = false
      val knownInstalled = if (installed != null) installed else {
        val now = SystemClock.elapsedRealtime()
        var fetchRevision = 0L
        // Fetches are throttled to one per 15 s. A zero timestamp means no attempt yet. The stamp
        // is set inside the same lock, so concurrent passes never fetch together. For example,
        // with an attempt at 100_000 ms, a pass at 110_000 skips and one at 115_000 fetches.
        val shouldFetch = synchronized(frameGenInventoryLock) {
          fetchRevision = drawerGameInventoryRevision
          if (frameGenInventoryRevision != fetchRevision) {
            frameGenInventoryIds = null
            frameGenInventoryRevision = fetchRevision
            frameGenInventoryLastAttemptAt = 0L
          }
          frameGenInventoryIds == null &&
            (frameGenInventoryLastAttemptAt == 0L ||
              now - frameGenInventoryLastAttemptAt >= 15_000L).also { if (it) frameGenInventoryLastAttemptAt = now }
        }
        var committedIds: Set<Long>? = null
        if (shouldFetch) {
          val fetched = runCatching {
            Library.launchableGames(this, true)
              .mapNotNull { it.profileKey.toLongOrNull() }
              .toSet()
          }.getOrNull()
          if (fetched != null) {
            val committed = synchronized(frameGenInventoryLock) {
              // The fetched ids are committed only if the drawer revision has not moved since the
              // fetch began.
              if (drawerGameInventoryRevision == fetchRevision && frameGenInventoryRevision == fetchRevision) {
                committedIds = launchable + fetched
                frameGenInventoryIds = committedIds
                true
              } else {
                false
              }
            }
            if (committed) {
              fetchedInstalledOnThisPass = true
              scheduleFrameGenInventoryRefresh()
              // A newer request that ran during the fetch may have been throttled and seen an
              // empty set. Applying again lets it use the committed ids.
              if (frameGenRequests.get() != request) applyFrameGen()
            }
          } else if (frameGenInventoryRetryScheduled.compareAndSet(false, true)) {
            uiHandler.postDelayed({
              frameGenInventoryRetryScheduled.set(false)
              val stillMissing = synchronized(frameGenInventoryLock) { frameGenInventoryIds == null }
              if (stillMissing && !isFinishing && !isDestroyed) applyFrameGen()
            }, 15_000L)
          }
        }
        committedIds ?: synchronized(frameGenInventoryLock) { frameGenInventoryIds }.orEmpty()
      }
      AgentGuest.activeSteamAppId(this, launchable + knownInstalled)
        ?: run {
          val focusedRaw = AgentGuest.focus(this)?.optLong("focusedApp", 0L) ?: 0L
          if (!fetchedInstalledOnThisPass && focusedRaw > 0L) {
            val shouldRefetch = synchronized(frameGenInventoryLock) {
              val current = frameGenInventoryIds
              // The cache is dropped once per distinct missed app id, so the same unknown app
              // cannot trigger repeated refetches.
              current != null && focusedRaw !in current && focusedRaw != frameGenInventoryMissedAppId &&
                run {
                  frameGenInventoryMissedAppId = focusedRaw
                  frameGenInventoryIds = null
                  frameGenInventoryLastAttemptAt = 0L
                  true
                }
            }
            if (shouldRefetch) uiHandler.post { if (!isFinishing && !isDestroyed) applyFrameGen() }
          }
          // With no matching app, frame-gen stays off until a later pass finds one.
          return FrameGen.Mode.OFF
        }
    }
    return FrameGen.mode(this, appId?.toString())
  }

  private fun applyFrameGen(force: Boolean = false) {
    // The force flag is set before the request number is taken, so a later request still sees the
    // flag if this one is superseded.
    val request = synchronized(frameGenGlobalLock) {
      if (force) frameGenForcePending.set(true)
      frameGenRequests.incrementAndGet()
    }
    val hz = refreshHz()
    val masterOff = pipUi && mirrorRefreshLimit() <= 0
    Thread({
      val mode = if (masterOff) FrameGen.Mode.OFF else frameGenModeForActiveGame(request)
      val speedChanging = synchronized(frameGenGlobalLock) {
        val canInspectOrChange = frameGenActivityGeneration == frameGenGlobalGeneration.get() &&
          request == frameGenRequests.get() && frameGenActivityActive && !isFinishing && !isDestroyed
        if (!canInspectOrChange) return@Thread

        // The work continues when forced, when nothing has been applied yet, when the mode
        // differs, or when the refresh rate moved by more than 0.1 Hz.
        if (frameGenForcePending.get() || appliedFrameGenMode == null || mode != appliedFrameGenMode) {
          true
        } else {
          val appliedHz = appliedFrameGenHz
          appliedHz == null || kotlin.math.abs(appliedHz - hz) > 0.1f
        }
      }
      // Preparation runs outside the lock. The lock is taken again afterwards, and everything is
      // re-checked because another request may have been applied meanwhile.
      val prepared = if (!speedChanging) null else FrameGen.prepareApply(this, mode)
      val external = synchronized(frameGenGlobalLock) {
        // Re-check after preparing: a newer request or a closing activity wins.
        if (frameGenActivityGeneration != frameGenGlobalGeneration.get()) return@Thread
        if (request != frameGenRequests.get()) return@Thread
        if (!frameGenActivityActive || isFinishing || isDestroyed) return@Thread
        val appliedHz = appliedFrameGenHz
        val changed = frameGenForcePending.get() || appliedFrameGenMode == null ||
          mode != appliedFrameGenMode ||
          appliedHz == null || !(kotlin.math.abs(appliedHz - hz) <= 0.1f)
        if (!changed) {
          null
        } else {
          // Nothing was prepared because the first check saw no change, so nothing is applied on
          // this pass.
          if (prepared == null) return@Thread
          frameGenForcePending.set(false)
          val issue = FrameGen.applyPrepared(this, prepared, hz)
          if (issue == null) {
            appliedFrameGenMode = mode
            appliedFrameGenHz = hz
          } else {
            // After a failure the applied state is cleared, so the next request always tries
            // again.
            appliedFrameGenMode = null
            appliedFrameGenHz = null
          }
          issue
        }
      }
      val lossless = Lossless.state(this)
      runOnUiThread {
        // UI updates from an instance that is no longer the newest are ignored.
        if (frameGenActivityGeneration != frameGenGlobalGeneration.get()) return@runOnUiThread
        setLossless(lossless)
        if (external != null) Toast.makeText(this, external, Toast.LENGTH_LONG).show()
        // Output pacing is redone only when the applied mode differs from the one it was last
        // paced for.
        if (appliedFrameGenMode != pacedFrameGenMode) applyOutputPacing()
      }
    }, "frame-gen").start()
  }

  internal fun syncLossless() {
    Thread({
      Lossless.sync(this)
      val state = Lossless.state(this)
      runOnUiThread { setLossless(state) }
    }, "lossless-sync").start()
  }

  private fun watchSession() {
    val handler = Handler(Looper.getMainLooper())
    val launchedAt = SystemClock.elapsedRealtime()
    var tick = 0
    // This polls every 500 ms while watching. The loading tick fires on every other poll, so about
    // once a second.
    handler.post(
      object : Runnable {
        override fun run() {
          if (!watching) return
          if (this@SessionActivity::pip.isInitialized) pip.refresh()
          // A stop requested before the session ran cancels the start and closes the activity.
          if (SessionState.stopRequested && !SessionState.running && !installingRuntime &&
            SessionState.phase != SessionPhase.STOPPING
          ) {
            SessionState.stopRequested = false
            SessionEvents.transition(SessionPhase.IDLE, "session.cancelled")
            collectStartArtifacts("session start cancelled")
            finish()
            return
          }
          if (loading.visible && !loading.ended && !SessionState.running && !installingRuntime &&
            SessionLoadingDecision.shouldReturnToLauncher(launchedAt, SystemClock.elapsedRealtime(), SessionState.running, SessionState.phase)
          ) {
            finish()
            return
          }
          if (loading.visible && !loading.ended) {
            if (!installingRuntime) loading.update(this@SessionActivity, SessionState.logFile)
            if (tick++ % 2 == 0) loading.tick()
          }
          handler.postDelayed(this, 500)
        }
      },
    )
  }

  private fun onSessionEnded(status: Int) {
    ended = true
    runOnUiThread { refreshAirTriggers() }
    steamVrRequestGeneration += 1
    // In picture-in-picture the activity only closes, with no end screen.
    if (isInPictureInPictureMode) {
      runOnUiThread { finish() }
      return
    }
    closeSecondScreen(true)
    updateGlassesScreen()
    updateHeadTracker()
    // Build the hint off the main thread, then paint on it.
    Thread(
      Runnable {
        val hint = sessionExitHint(status)
        runOnUiThread {
          // The activity may have closed while the hint was being built.
          if (!isFinishing && !isDestroyed) {
            // A pending relaunch replaces this Activity instead of showing the end screen.
            if (status == 0) {
              val next = SessionState.takeRelaunch()
              if (next != null) {
                // The replacement keeps this launch's returnHome and linkTask extras. linkTask
                // defaults to -1.
                next.putExtra("returnHome", intent.getBooleanExtra("returnHome", false))
                next.putExtra("linkTask", intent.getIntExtra("linkTask", -1))
                relaunch(next)
                return@runOnUiThread
              }
            }
            showEnded(status, hint)
          }
        }
      },
      "session-end-hint",
    ).start()
  }

  private fun relaunch(next: Intent) {
    closeAtOnce = true
    super.finish()
    startActivity(next)
    // No transition is played, so the replacement appears in place.
    overridePendingTransition(0, 0)
  }
}
