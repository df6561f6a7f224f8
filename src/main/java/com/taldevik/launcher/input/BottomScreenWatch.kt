package com.taldevik.launcher.input

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.inputmethod.InputMethodManager
import com.taldevik.shortcuts.Relay
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches the windows on a dual-screen device's built-in secondary displays and
 * tells [DualScreen] which of them a guest app holds.
 */
class BottomScreenWatch(private val service: Context) {
    /**
     * Started once at construction; after stop its looper is gone and later posts never run, so a
     * watch cannot be restarted.
     */
    private val thread = HandlerThread("bottom-screen").apply { start() }
    private val handler = Handler(thread.looper)
    private val own = service.packageName
    // Written by onArrival on the caller's thread, read and pruned on `handler`.
    private val arrivals = ConcurrentHashMap<Int, Arrival>()
    private val ownShownAt = LinkedHashMap<Int, Long>()
    private var homes: Set<String> = emptySet()
    private var keyboards: Set<String> = emptySet()
    private var holders: Map<Int, String> = emptyMap()

    /** Ids of our own windows each display last reported. */
    private var ownWindows: Map<Int, Set<Int>> = emptyMap()

    /** Only the latest watch claims the panels; a superseded watch stands aside. */
    fun start() {
        current = this
        // Loaded on handler, so any evaluation queued afterwards sees these sets.
        handler.post { homes = homePackages(); keyboards = keyboardPackages() }
    }

    /** Records the latest app raised on a secondary display. */
    fun onArrival(displayId: Int, pkg: String, at: Long) {
        // The default display is never watched; our own package and system UI never count as
        // arrivals.
        if (displayId == Display.DEFAULT_DISPLAY || pkg == own || pkg == SYSTEM_UI) return
        arrivals[displayId] = Arrival(pkg, at)
    }

    fun onWindows(all: Map<Int, List<Relay.Window>>) {
        handler.post { evaluate(all) }
    }

    fun stop() {
        // Drops queued evaluations so none republishes after the claim is released.
        handler.removeCallbacksAndMessages(null)
        // Drop our own claim, but only while current: a superseded watch merely
        // stepped aside and must not clear panels the latest still serves.
        handler.post {
            if (current === this) {
                current = null
                DualScreen.setTaken(emptySet())
            }
        }
        // quitSafely still runs the release posted just above, as it is already due.
        thread.quitSafely()
    }

    private fun evaluate(all: Map<Int, List<Relay.Window>>) {
        // A snapshot for this pass; removals go to the live map by value, so an arrival written
        // meanwhile survives.
        val arrivals = HashMap(arrivals)
        val sys = service.getSystemService(DisplayManager::class.java) ?: return
        val next = mutableMapOf<Int, String>()
        val shots = mutableMapOf<Int, Set<Int>>()
        // Compared with arrival times, so onArrival must be given uptimeMillis too.
        val now = SystemClock.uptimeMillis()
        for ((d, ws) in all) {
            if (d == Display.DEFAULT_DISPLAY) continue
            val display = sys.getDisplay(d) ?: continue
            if (!DualScreen.builtIn(display)) continue
            val rival = ws.filter {
                !BottomScreenGuests.ignorable(it.type) && cover(it, display) >= BottomScreenGuests.MIN_COVER
            }
            val topOwn = rival.sortedByDescending { it.layer }.filter { it.pkg == own }
            // Stamp the moment a window of ours shows up that this display didn't report before.
            if (!ownWindows[d].orEmpty().containsAll(topOwn.map { it.id }.toSet()))
                ownShownAt[d] = now
            shots[d] = topOwn.map { it.id }.toSet()
            // Null packages and our own are skipped, so our window on top never hides a guest
            // beneath it.
            val topPkg = rival.sortedByDescending { it.layer }.map { it.pkg }
                .firstOrNull { it != null && it != own }
            val arrival = arrivals[d]
                ?.takeUnless { !BottomScreenGuests.current(it.at, ownShownAt[d]) }
            // Keep the arrival only while nothing else is on top and it is still current.
            arrivals[d]?.takeUnless { topPkg == null && arrival != null }
                ?.let { this.arrivals.remove(d, it) }
            // A keyboard arriving never counts as a guest.
            val preempt = arrival?.pkg?.takeUnless { it in keyboards }
            // A keyboard on top still counts; only keyboard arrivals are dropped.
            BottomScreenGuests.holder(topPkg, preempt, homes)?.let { next[d] = it }
        }
        // Updated even when superseded, so a watch that becomes current again stamps correctly.
        ownWindows = shots
        // Only the current watch publishes holders.
        if (current !== this) return
        if (next != holders) Log.i(TAG, "bottom screen holders: $next")
        holders = next
        // Only display ids are published; package names stay here.
        DualScreen.setTaken(next.keys)
    }

    /** The fraction of the display area [w]'s bounds cover. */
    private fun cover(w: Relay.Window, display: Display): Float {
        // Example: a 1080x1240 display has area 1,339,200; a 1080x620 window covers 0.5 and
        // counts.
        val area = display.mode.physicalWidth.toFloat() * display.mode.physicalHeight
        // Avoids dividing by zero for a display reporting no size.
        if (area <= 0f) return 0f
        val b = w.bounds
        return b.width() * b.height().toFloat() / area
    }

    /** Every package with a home or secondary-home activity. */
    private fun homePackages(): Set<String> {
        val pm = service.packageManager
        return sequenceOf(Intent.CATEGORY_HOME, Intent.CATEGORY_SECONDARY_HOME)
            .flatMap { category ->
                runCatching {
                    // Each category fails on its own: a failed query drops that category, not the
                    // other.
                    pm.queryIntentActivities(
                        Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.MATCH_ALL
                    ).filter { it.priority >= 0 }                   // skips negative-priority entries
                        .mapNotNull { it.activityInfo?.packageName }
                }.getOrDefault(emptyList())
            }.toSet()
    }

    /** Packages of the installed input methods. */
    private fun keyboardPackages(): Set<String> = runCatching {
        // On failure no keyboard is known, so keyboard arrivals count as guests.
        service.getSystemService(InputMethodManager::class.java)?.inputMethodList.orEmpty()
            .map { it.packageName }.toSet()
    }.getOrDefault(emptySet())

    private class Arrival(val pkg: String, val at: Long)

    private companion object {
        const val TAG = "BottomScreen"
        const val SYSTEM_UI = "com.android.systemui"

        /** The watch allowed to publish holders to [DualScreen]. */
        @Volatile var current: BottomScreenWatch? = null
    }
}
