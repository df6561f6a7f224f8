/*
 * Exposes a raw Binder protocol, transaction codes 1 to 5, to the shortcuts companion package.
 * Code 2 carries a KeyEvent that runs on the main thread and is answered with whether it was
 * consumed. Code 3 releases home-button shortcuts, code 1 reports whether a bottom-screen watch
 * exists, and codes 4 and 5 feed task arrivals and per-display windows into that watch. Every such
 * call must pass the interface token and caller checks first. Holder keeps the app bound while any
 * activity is started and unbinds one second after the last one stops.
 */
package com.taldevik.launcher.input

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.input.InputManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.view.KeyEvent
import com.taldevik.launcher.core.SteamIntegration
import com.taldevik.shortcuts.Relay
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service the shortcuts companion binds to: it forwards key events, release requests and
 * bottom-screen reports.
 */
class ShortcutsRelay : Service(), InputManager.InputDeviceListener {

    /**
     * Runs key dispatch, release posts and input-device callbacks, so HomeButtonShortcuts is only
     * reached from the main thread here.
     */
    private val main = Handler(Looper.getMainLooper())

    // Uids we have already vouched for, so getPackagesForUid runs once.
    private val trusted = ConcurrentHashMap.newKeySet<Int>()

    /**
     * Set in onCreate only when BottomScreenGuests.supported(); while null, codes 4 and 5 do
     * nothing and code 1 replies 0.
     */
    private var bottomScreen: BottomScreenWatch? = null

    private val binder = object : android.os.Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Other codes, such as the framework's interface and ping transactions, go to default
            // handling without the token or caller checks.
            if (code !in 1..5) {
                return super.onTransact(code, data, reply, flags)
            }
            data.enforceInterface("com.taldevik.shortcuts.Relay")
            // Returning false reports the transaction as unhandled and leaves the reply empty.
            if (!trusts(Binder.getCallingUid())) return false

            when (code) {
                // A one-way call has no reply parcel, so the event is then neither read nor
                // dispatched.
                2 -> if (reply != null) {
                    val delivered = onMain(KeyEvent.CREATOR.createFromParcel(data))
                    reply.writeInt(if (delivered) 1 else 0)
                }

                // Posted rather than run inline, so the binder thread does not wait for the main
                // thread.
                3 ->
                    main.post { HomeButtonShortcuts.release() }

                1 ->
                    reply?.writeInt(if (bottomScreen != null) 1 else 0)

                // A task that arrived: id, name and a timestamp.
                4 -> bottomScreen?.let {
                    val taskId = data.readInt()
                    // A missing name ends the transaction before the timestamp is read, dropping
                    // the arrival.
                    val name = data.readString() ?: return true
                    it.onArrival(taskId, name, data.readLong())
                }

                // The windows per display, encoded as one byte array.
                5 -> bottomScreen?.onWindows(
                    Relay.decode(data.createByteArray() ?: return true)
                )
            }
            return true
        }
    }

    /**
     * Accepts a caller only if its uid owns the shortcuts companion package, and only while
     * shortcuts are enabled.
     */
    private fun trusts(uid: Int): Boolean {
        // Only the package lookup is cached; shortcutsEnabled is checked on every call, so turning
        // shortcuts off rejects cached uids too.
        if (uid !in trusted) {
            val packages = packageManager.getPackagesForUid(uid) ?: emptyArray()
            if ("com.taldevik.shortcuts" !in packages) return false
            trusted.add(uid)
        }
        return SteamIntegration.shortcutsEnabled(this)
    }

    private fun onMain(event: KeyEvent): Boolean {
        // Whichever side claims the flag first decides: the main thread handles the event, or
        // the timeout drops it.
        val claimed = AtomicBoolean(false)

        val task = FutureTask(Callable {
            claimed.compareAndSet(false, true) &&
                (SystemKeyCapture.onKeyEvent(event) || HomeButtonShortcuts.onKeyEvent(this, event))
        })
        // Front of the queue, so already queued messages do not use up the 200 ms wait.
        main.postAtFrontOfQueue(task)

        return try {
            task.get(KEY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // If the timeout claims the flag first, the task later returns false without
            // dispatching and the caller gets false. If the main thread already claimed it, the
            // event is being handled, so this waits without a limit for its result; an exception
            // there gives false.
            if (claimed.compareAndSet(false, true)) false else runCatching { task.get() }.getOrNull() == true
        } catch (e: Exception) {
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(InputManager::class.java)?.registerInputDeviceListener(this, main)
        if (BottomScreenGuests.supported()) bottomScreen = BottomScreenWatch(this).also { it.start() }
    }

    override fun onBind(intent: Intent?) = binder

    /**
     * Shortcuts are released as soon as the companion unbinds, not only when the service is
     * destroyed.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        HomeButtonShortcuts.release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        HomeButtonShortcuts.release()
        bottomScreen?.stop()
        bottomScreen = null
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(this)
        super.onDestroy()
    }

    override fun onInputDeviceAdded(deviceId: Int) {}
    override fun onInputDeviceChanged(deviceId: Int) {}

    override fun onInputDeviceRemoved(deviceId: Int) {
        // Lets HomeButtonShortcuts drop state held for a device that has gone.
        HomeButtonShortcuts.onDeviceRemoved(deviceId)
    }

    /**
     * Keeps the app bound to [ShortcutsRelay] while any activity is started, and unbinds
     * shortly after the last one stops.
     */
    object Holder : Application.ActivityLifecycleCallbacks, ServiceConnection {

        private var app: Application? = null
        private var started = 0

        private val main = Handler(Looper.getMainLooper())
        private const val RELEASE_MS = 1_000L
        private val release = Runnable { unbind() }

        private var bound = false

        /**
         * Detaches from any earlier application and clears the count and pending release, so a
         * second install starts from zero.
         */
        fun install(application: Application) {
            this.app?.unregisterActivityLifecycleCallbacks(this)
            main.removeCallbacks(release)
            started = 0
            bound = false
            this.app = application
            application.registerActivityLifecycleCallbacks(this)
        }

        override fun onActivityStarted(activity: Activity) {
            started++
            main.removeCallbacks(release)
            // Cancelling the release first means a start within the grace period keeps the
            // existing binding instead of rebinding.
            if (!bound) bind()
        }

        override fun onActivityStopped(activity: Activity) {
            // Clamped at zero because activities started before install can stop without a counted
            // start. Example: count 1, stop gives 0, and the release runs 1000 ms later unless
            // another activity starts.
            started = (started - 1).coerceAtLeast(0)
            if (started == 0) main.postDelayed(release, RELEASE_MS)
        }

        private fun bind() {
            val app = app ?: return

            // Nothing to bind when the shortcuts companion is not installed.
            if (runCatching { app.packageManager.getPackageInfo("com.taldevik.shortcuts", 0) }.isFailure) {
                return
            }
            // Records bindService's result; a false result or an exception leaves bound false, so
            // the next activity start tries again.
            bound = runCatching {
                app.bindService(Intent(app, ShortcutsRelay::class.java), this, Context.BIND_AUTO_CREATE)
            }.getOrDefault(false)
        }

        private fun unbind() {
            if (!bound) return
            bound = false
            runCatching { app?.unbindService(this) }
        }

        /**
         * Binding only keeps the service alive; the returned IBinder is not used.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private companion object {
        /**
         * The longest a binder thread waits for the main thread before giving up on a key event.
         */
        const val KEY_TIMEOUT_MS = 200L
    }
}
