package com.taldevik.launcher.session

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.ui.LibraryView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Builds and drives SessionActivity under Robolectric. The test class needs
 * @Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class]).
 * The loading screen's animation asks for a frame on every frame; with Robolectric's default
 * Choreographer each request advances the clock and runs at once, so the looper never idles.
 * [launch] pauses the Choreographer: frames then come only as [frames] or [await] move the clock.
 * Robolectric does not run started services: [deliver] hands SessionService the intents sent to it.
 * [launchFromFrontEnd] starts the activity with the intent the front end itself starts it with.
 */
class SessionActivityHarness : AutoCloseable {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val frame = Duration.ofMillis(16)
    var service: ServiceController<SessionService>? = null
    var activity: ActivityController<SessionActivity>? = null

    /** Builds, starts and shows the activity, then runs its window's first frame (layout, surface). */
    fun launch(intent: Intent): ActivityController<SessionActivity> {
        System.setProperty("robolectric.createActivityContexts", "true")
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(frame)
        return Robolectric.buildActivity(SessionActivity::class.java, intent).setup().also { activity = it; frames() }
    }

    /**
     * The intent FrontEndActivity starts SessionActivity with when [labels] are clicked in turn on
     * its page [nav]: e.g. "games", "Hollow", "game-play" (a library game's Play) or "steam",
     * "steam-play" (Steam's). The library lists all its games by name.
     */
    fun frontEndIntent(nav: String, vararg labels: String): Intent {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(frame)
        LibraryView.source = "all"
        SessionPrefs.setLibraryShowTitle(app, true)
        val frontEnd = Robolectric.buildActivity(FrontEndActivity::class.java, Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", nav)).setup()
        try {
            frames(30)
            labels.forEach { click(frontEnd.get(), it) }
            // The front end's launch queue posts the start.
            val started = (1..300).firstNotNullOfOrNull { frames(); shadowOf(frontEnd.get()).nextStartedActivity }
            check(started?.component?.className == SessionActivity::class.java.name) { "the front end started $started" }
            return started!!
        } finally {
            frontEnd.pause().stop().destroy()
            frames(5)
        }
    }

    /** Starts the activity as the front end does (see [frontEndIntent]). */
    fun launchFromFrontEnd(nav: String, vararg labels: String): ActivityController<SessionActivity> =
        launch(frontEndIntent(nav, *labels))

    /** Clicks the clickable node of [activity]'s windows shown with [label] (text, description or tag). */
    fun click(activity: Activity, label: String) {
        shadowOf(Looper.getMainLooper()).idle()
        fun find(node: SemanticsNode): SemanticsNode? {
            val c = node.config
            val names = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                listOfNotNull(c.getOrNull(SemanticsProperties.TestTag))
            return if (label in names && SemanticsActions.OnClick in c) node else node.children.firstNotNullOfOrNull(::find)
        }
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        val node = roots(activity.window.decorView).firstNotNullOfOrNull {
            it.measureAndLayoutForTest()
            find(it.semanticsOwner.rootSemanticsNode)
        }
        checkNotNull(node) { "nothing to click named $label" }.config[SemanticsActions.OnClick].action!!.invoke()
        frames(30)
    }

    /** Moves the main looper's clock by [n] frames, running what falls due. */
    fun frames(n: Int = 1) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(frame) }

    /** Runs frames and delivers service intents until [done] (other threads may be at work), for up to [ms]. */
    fun await(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!done()) {
            frames()
            deliver()
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Delivers every intent sent to SessionService since the last call. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service
            if (controller == null) {
                service = Robolectric.buildService(SessionService::class.java, intent).create().startCommand(0, 1)
            } else {
                controller.withIntent(intent).startCommand(0, 1)
            }
        }
    }

    /**
     * Stops a running session, ends the service and the activity, and runs what they leave queued:
     * Compose's main dispatcher stalls for the next test if the reset between tests drops its posts.
     * A coroutine of the activity still at work on Dispatchers.IO (an agent call waits up to 3 s)
     * posts its return to the main thread when done, so that work is waited for first.
     */
    override fun close() {
        if (SessionState.running) service?.get()?.stopSession(0)
        service?.destroy()
        activity?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until && Thread.getAllStackTraces().any { (thread, stack) ->
                thread.name.startsWith("DefaultDispatcher") && stack.any { it.className.startsWith("com.taldevik.launcher.") }
            }) Thread.sleep(20)
        frames(5)
    }
}
