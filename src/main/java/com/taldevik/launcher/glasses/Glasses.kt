/*
 * Keeps app-wide glasses state in three StateFlows: detected hardware, persisted user settings and
 * calibration progress. init must run first. It stores the application context, loads settings,
 * and registers a display listener and a USB receiver that all lead to rescan; before that,
 * rescan, glassesDisplay and requestControl do nothing. rescan merges the first USB device with a
 * supported vendor id and the glasses' presentation display into GlassesState. It calls syncLink,
 * which opens an XrealLink for a recognised XREAL model once USB permission is granted and closes
 * it otherwise. Link callbacks post their state changes to the main thread, and each settings
 * setter goes through update, which persists the change.
 */
package com.taldevik.launcher.glasses

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.core.content.ContextCompat
import com.taldevik.launcher.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The hub for AR glasses: finds glasses among USB devices and external displays, publishes their
 * [state] and the user's [settings], and carries the user's requests to them. Controlling a model
 * (brightness, 3D mode, refresh rate) goes through its vendor link once [requestControl] has been
 * granted.
 */
object Glasses {
    /**
     * ASKING is set while requestControl waits, GRANTED or DENIED by the permission broadcast or
     * the delayed check, and NONE by rescan whenever no supported USB device is plugged in.
     */
    enum class Permission { NONE, ASKING, GRANTED, DENIED }

    /** USB vendor ids of supported glasses (XREAL, VITURE). */
    private val VENDORS = setOf(0x3318, 0x35ca)
    /**
     * Substrings matched case-insensitively against presentation display names in glassesDisplay.
     */
    private val NAMES = listOf("xreal", "nreal", "viture", "rokid", "rayneo")

    private const val PREFS = "glasses"

    private val stateFlow = MutableStateFlow(GlassesState())
    val state: StateFlow<GlassesState> = stateFlow.asStateFlow()

    private val settingsFlow = MutableStateFlow(GlassesSettings())
    val settings: StateFlow<GlassesSettings> = settingsFlow.asStateFlow()

    private val calibrationFlow = MutableStateFlow(GlassesCalibration())
    val calibration: StateFlow<GlassesCalibration> = calibrationFlow.asStateFlow()

    /** SteamVR runs on the glasses. */
    @Volatile var vrActive = false
        set(value) {
            field = value
            stateFlow.value = stateFlow.value.copy(vrActive = value)
        }

    /**
     * Set only by init; the public methods check isInitialized before using it.
     */
    internal lateinit var app: Context
        private set
    private val main = Handler(Looper.getMainLooper())
    /**
     * Run once when the glasses report side-by-side with no switch under way; set by
     * prepareSteamVrStart and cleared when run or by cancelSteamVrStart.
     */
    private var pendingVrStart: (() -> Unit)? = null

    private fun prefs(): SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal fun isInitialized(): Boolean = ::app.isInitialized

    fun init(context: Context) {
        // A repeated init with the same application context returns at once, so the listener and
        // receiver are not registered twice.
        if (::app.isInitialized && app === context.applicationContext) return
        app = context.applicationContext
        settingsFlow.value = readSettings()
        // Registered with the main handler, so display events call rescan on the main thread.
        app.getSystemService(DisplayManager::class.java)?.registerDisplayListener(object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = rescan()
            override fun onDisplayRemoved(displayId: Int) = rescan()
            override fun onDisplayChanged(displayId: Int) = rescan()
        }, main)
        // Plugging, unplugging and the answer to [requestControl]'s USB permission request.
        val usbEvents = IntentFilter(USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported; the permission PendingIntent in requestControl is addressed to this
        // package.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == USB_PERMISSION) {
                    // The extra sets permission and connected together; the rescan below then
                    // works out connected again, taking the control link into account.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    stateFlow.value = stateFlow.value.copy(
                        permission = if (granted) Permission.GRANTED else Permission.DENIED, connected = granted,
                    )
                }
                // Every event, including attach and detach, leads to a rescan.
                rescan()
            }
        }, usbEvents, ContextCompat.RECEIVER_NOT_EXPORTED)
        rescan()
    }

    /** Looks for glasses again. */
    fun rescan() {
        if (!::app.isInitialized) return
        val display = glassesDisplay()
        val usb = app.getSystemService(UsbManager::class.java)?.deviceList?.values
            ?.firstOrNull { it.vendorId in VENDORS }
        val present = usb != null || display != null
        // syncLink runs before the state is built, so `link?.ready` below refers to the link for
        // the current device.
        syncLink(usb)
        val xreal = usb?.let { XrealModel.model(it.vendorId, it.productId) }
        val mode = display?.mode
        val modes = display?.supportedModes.orEmpty()
        // 1 when any mode is at least 3840 pixels wide, e.g. a 3840x1080 mode.
        val sbsSupport = if (modes.any { it.physicalWidth >= 3840 }) 1 else 0
        // sbs is guessed from the aspect ratio in integer math, width >= 2*height*16/9: 3840x1080
        // gives 3840 >= 3840, true; 1920x1080 is false; no mode gives 0 >= 3, false. hz is
        // rounded, so 59.94 becomes 60. A device that is not a known XREAL model is marked
        // experimental and gets a vertical FOV of 0.
        stateFlow.value = stateFlow.value.copy(
            present = present,
            hasDisplay = display != null,
            displayId = display?.displayId ?: -1,
            model = usb?.productName ?: display?.name ?: "",
            controllable = usb != null,
            width = mode?.physicalWidth ?: 0,
            height = mode?.physicalHeight ?: 0,
            hz = mode?.refreshRate?.let { Math.round(it) } ?: 0,
            sbs = (mode?.physicalWidth ?: 0) >= 2 * (mode?.physicalHeight ?: 1) * 16 / 9,
            sbsSupport = sbsSupport,
            can3d = sbsSupport > 0 || xreal != null,
            noSignal = display?.state == Display.STATE_OFF,
            experimental = usb != null && xreal == null,
            verticalFovDeg = xreal?.let { verticalFov(it.diagonalFovDeg, mode?.physicalWidth ?: 0, mode?.physicalHeight ?: 0) } ?: 0f,
            supports30Hz = modes.any { it.refreshRate < 45f },
            resolutions = modes.map { GlassesResolution("${it.physicalWidth}x${it.physicalHeight}", it.physicalWidth, it.physicalHeight) }
                .distinctBy { it.key },
            permission = if (usb == null) Permission.NONE else stateFlow.value.permission,
            // An XREAL model counts as connected once its control link is up.
            connected = usb != null && stateFlow.value.permission == Permission.GRANTED &&
                (xreal == null || link?.ready == true),
        )
    }

    /** The control link to XREAL glasses, while they are plugged in and control is granted. */
    private var link: XrealLink? = null
    /**
     * linkDevice is the USB device name the link was opened for; linkModel is read by set3d to
     * build the mode byte.
     */
    private var linkDevice: String? = null
    private var linkModel: XrealModel? = null

    /** Opens or closes the vendor control link to match the plugged-in [usb] device. */
    private fun syncLink(usb: UsbDevice?) {
        val model = usb?.let { XrealModel.model(it.vendorId, it.productId) }
        // Unplugged glasses, an unknown model or permission not yet granted close any link and
        // clear all three fields.
        if (usb == null || model == null || stateFlow.value.permission != Permission.GRANTED) {
            link?.close()
            link = null
            linkDevice = null
            linkModel = null
            return
        }
        // The same device keeps its link; a different device name closes the old link and opens a
        // new one.
        if (link != null && linkDevice == usb.deviceName) return
        link?.close()
        linkDevice = usb.deviceName
        linkModel = model
        link = XrealLink.open(app, model, object : XrealLink.Listener {
            override fun onReady() {
                // Callbacks post to the main handler, so every stateFlow change from the link
                // happens on the main thread.
                main.post {
                    stateFlow.value = stateFlow.value.copy(
                        connected = true,
                        controlError = null,
                        model = model.name,
                        brightnessMax = model.brightnessMax,
                        hardwareControls = model.hardwareControls,
                        supportsDisplayModeControl = true,
                        supportsScreen3dof = true,
                        sbs90 = model.sbs90,
                    )
                    // Each new connection starts with head tracking off.
                    if (poseListener != null) link?.send(21, byteArrayOf(1))
                }
            }

            // networkMissing selects which message is shown; switching3d is cleared so that a
            // pending 3D switch does not stay open.
            override fun onUnavailable(networkMissing: Boolean) {
                main.post {
                    stateFlow.value = stateFlow.value.copy(
                        connected = false,
                        switching3d = false,
                        controlError = app.getString(
                            if (networkMissing) R.string.glasses_link_network else R.string.glasses_link_unavailable,
                        ),
                    )
                }
            }

            // Runs on the link's thread, not posted, handing each pose straight to the current
            // listener.
            override fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long) = poseListener?.invoke(pose) ?: Unit

            // Message 6 is the same one setBrightness sends; 7 and 14 both end a 3D switch, with 5
            // and 1 respectively meaning side-by-side.
            override fun onValue(message: Int, value: Int) {
                main.post {
                    stateFlow.value = when (message) {
                        6 -> stateFlow.value.copy(brightness = value)
                        // The display mode: 5 is side-by-side.
                        7 -> stateFlow.value.copy(sbs = value == 5, switching3d = false)
                        14 -> stateFlow.value.copy(sbs = value == 1, switching3d = false)
                        else -> stateFlow.value
                    }
                    // The callback is cleared before it is invoked, so it runs at most once.
                    if (stateFlow.value.sbs && !stateFlow.value.switching3d) {
                        pendingVrStart?.let { pendingVrStart = null; it() }
                    }
                }
            }
        })
    }

    @Volatile private var poseListener: ((FloatArray) -> Unit)? = null

    /**
     * Hands the head pose fused from the glasses' IMU (w, x, y, z) to [listener], or stops with
     * null; false when no control link reports head motion.
     */
    fun trackHead(listener: ((FloatArray) -> Unit)?): Boolean {
        // Only a link with hasImu counts; without one the listener is dropped and false is
        // returned. Message 21 is sent with 1 when starting and 0 when stopping.
        val imu = link?.takeIf { it.hasImu }
        poseListener = listener.takeIf { imu != null }
        imu?.send(21, byteArrayOf(if (listener != null) 1 else 0))
        return imu != null
    }

    /** The external display that belongs to the glasses, if attached. */
    fun glassesDisplay(): Display? {
        if (!::app.isInitialized) return null
        val dm = app.getSystemService(DisplayManager::class.java) ?: return null
        // Prefers a presentation display with a known name; any other presentation display is
        // taken only when the last published state already has glasses present.
        return dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull { d ->
            NAMES.any { d.name.contains(it, ignoreCase = true) }
        } ?: dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
            ?.takeIf { stateFlow.value.present }
    }

    /** The refresh rate the session should drive the glasses at (0 for the display's own). */
    fun outputHz(): Int = settingsFlow.value.let { if (stateFlow.value.sbs) it.sbsHz else it.refreshHz }

    /** The chosen output size, or null for the display's own. */
    fun outputResolution(): Pair<Int, Int>? {
        // VR takes precedence over 3D, and 3D over 2D.
        val profile = if (vrActive) GlassesDisplayProfile.VR
        else if (stateFlow.value.sbs) GlassesDisplayProfile.THREE_D else GlassesDisplayProfile.TWO_D
        // Null when the profile has no stored key or when the key, e.g. "3840x1080", is not among
        // the resolutions currently reported.
        val key = settingsFlow.value.resolutions[profile]?.takeIf { it.isNotEmpty() } ?: return null
        return stateFlow.value.resolutions.firstOrNull { it.key == key }?.let { it.width to it.height }
    }

    /** Asks the glasses for control (the USB permission). */
    fun requestControl() {
        if (!::app.isInitialized) return
        val usb = app.getSystemService(UsbManager::class.java) ?: return
        val device = usb.deviceList.values.firstOrNull { it.vendorId in VENDORS } ?: return
        // With permission already held, the state is set straight away and rescan opens the link.
        if (usb.hasPermission(device)) {
            stateFlow.value = stateFlow.value.copy(permission = Permission.GRANTED, connected = true)
            rescan()
            return
        }
        stateFlow.value = stateFlow.value.copy(permission = Permission.ASKING)
        // FLAG_MUTABLE because the system adds EXTRA_PERMISSION_GRANTED to this intent when it
        // answers.
        val intent = android.app.PendingIntent.getBroadcast(
            app, 0, android.content.Intent(USB_PERMISSION).setPackage(app.packageName),
            android.app.PendingIntent.FLAG_MUTABLE,
        )
        usb.requestPermission(device, intent)
        // After PERMISSION_WAIT_MS the permission is checked again whatever the broadcast said,
        // and permission and connected are set from hasPermission.
        main.postDelayed({
            val granted = usb.hasPermission(device)
            stateFlow.value = stateFlow.value.copy(
                permission = if (granted) Permission.GRANTED else Permission.DENIED, connected = granted,
            )
            rescan()
        }, PERMISSION_WAIT_MS)
    }

    fun setBrightness(level: Int) {
        // Clamped to 0..brightnessMax, with a negative maximum treated as 0; the state changes
        // before the glasses are told.
        val value = level.coerceIn(0, stateFlow.value.brightnessMax.coerceAtLeast(0))
        stateFlow.value = stateFlow.value.copy(brightness = value)
        link?.send(6, byteArrayOf(value.toByte()))
    }

    /** Switches the glasses between 2D and side-by-side 3D. */
    fun set3d(on: Boolean) {
        // Marks a switch as under way; the mode report from the link ends it in onValue.
        stateFlow.value = stateFlow.value.copy(switching3d = true)
        // With a link the glasses answer with their new mode; without one the state just follows.
        val model = linkModel
        val hz = settingsFlow.value.let { if (on) it.sbsHz else it.refreshHz }
        // Counts as sent only with both a link and a model, and when send returns true; the mode
        // byte comes from model.mode for the chosen refresh rate.
        val sent = link?.let { l -> model != null && l.send(8, byteArrayOf(model.mode(hz, on).toByte())) } == true
        if (!sent) stateFlow.value = stateFlow.value.copy(sbs = on, switching3d = false)
    }

    /** Switches 3D for SteamVR; only a switch made for VR is switched back. */
    fun set3dForVr(on: Boolean) = set3d(on)

    /**
     * Every setter goes through update, so each change is published and, after init, persisted.
     */
    fun setPicture3d(picture: Int) = update { it.copy(picture3d = picture) }
    fun set3dof(on: Boolean) = update { it.copy(screen3dof = on) }
    fun setAuto3d(on: Boolean) = update { it.copy(auto3d = on) }
    fun setGameOnGlasses(on: Boolean) = update { it.copy(gameOnGlasses = on) }
    fun setScreenWidthDm(dm: Int) = update { it.copy(screenWidthDm = dm) }
    fun setScreenDistanceDm(dm: Int) = update { it.copy(screenDistanceDm = dm) }
    fun setVrFovDeg(deg: Int) = update { it.copy(vrFovDeg = deg) }
    fun setHeadTracking(on: Boolean) = update { it.copy(headTracking = on) }
    fun setPositionalTracking(on: Boolean) = update { it.copy(positionalTracking = on) }
    fun setEyeHeight(cm: Int) = update { it.copy(eyeHeightCm = cm) }
    fun setHandControllers(on: Boolean) = update { it.copy(handControllers = on) }
    fun setSteadyHandAim(on: Boolean) = update { it.copy(steadyHandAim = on) }
    fun setJoyConTracking(on: Boolean) = update { it.copy(joyConTracking = on) }
    fun setRefreshHz(hz: Int) = update { it.copy(refreshHz = hz) }
    fun setSbsHz(hz: Int) = update { it.copy(sbsHz = hz) }
    fun setResolution(profile: GlassesDisplayProfile, key: String) =
        update { it.copy(resolutions = it.resolutions + (profile to key)) }

    /** Takes the current eye height as standing on the floor. */
    fun setFloor() = update { it }

    fun recenter() {
        GlassesMenuMirror.recenter()
    }

    fun calibrate() {
        // Only marks a run as started with progress 0.
        calibrationFlow.value = calibrationFlow.value.copy(running = true, progress = 0f)
    }

    fun resetCalibration() {
        calibrationFlow.value = calibrationFlow.value.copy(running = false, progress = 0f, calibrated = false)
    }

    /** Readies the glasses for SteamVR (3D on); [onReady] runs once they are. */
    fun prepareSteamVrStart(onReady: () -> Unit = {}) {
        // The callback is stored before any switch starts, so a mode report arriving during set3d
        // can already find it.
        pendingVrStart = onReady
        if (stateFlow.value.present && stateFlow.value.sbsSupport > 0 && !stateFlow.value.sbs) set3d(true)
        // When no switch is under way, because none was needed or it finished without a link, the
        // callback is posted to the main thread instead of waiting for a mode report.
        if (!stateFlow.value.switching3d) main.post { pendingVrStart?.invoke(); pendingVrStart = null }
    }

    fun cancelSteamVrStart() {
        pendingVrStart = null
    }

    private fun update(change: (GlassesSettings) -> GlassesSettings) {
        val next = change(settingsFlow.value)
        settingsFlow.value = next
        // Before init there are no preferences, so changes are kept only in memory.
        if (::app.isInitialized) writeSettings(next)
    }

    private fun readSettings(): GlassesSettings {
        val p = prefs()
        val d = GlassesSettings()
        // The arguments are positional, so their order must match the GlassesSettings constructor;
        // each missing key falls back to that default's value.
        return GlassesSettings(
            p.getBoolean("gameOnGlasses", d.gameOnGlasses), p.getBoolean("positionalTracking", d.positionalTracking),
            p.getBoolean("headTracking", d.headTracking), p.getBoolean("screen3dof", d.screen3dof),
            p.getInt("picture3d", d.picture3d), p.getBoolean("auto3d", d.auto3d),
            p.getBoolean("handControllers", d.handControllers), p.getInt("screenWidthDm", d.screenWidthDm),
            p.getInt("screenDistanceDm", d.screenDistanceDm), p.getInt("vrFovDeg", d.vrFovDeg),
            p.getInt("eyeHeightCm", d.eyeHeightCm), p.getBoolean("steadyHandAim", d.steadyHandAim),
            p.getBoolean("joyConTracking", d.joyConTracking), p.getInt("refreshHz", d.refreshHz),
            p.getInt("sbsHz", d.sbsHz),
            GlassesDisplayProfile.entries.associateWith { p.getString("resolution.${it.name}", "") ?: "" },
        )
    }

    private fun writeSettings(s: GlassesSettings) {
        val e = prefs().edit()
            .putBoolean("gameOnGlasses", s.gameOnGlasses).putBoolean("positionalTracking", s.positionalTracking)
            .putBoolean("headTracking", s.headTracking).putBoolean("screen3dof", s.screen3dof)
            .putInt("picture3d", s.picture3d).putBoolean("auto3d", s.auto3d)
            .putBoolean("handControllers", s.handControllers).putInt("screenWidthDm", s.screenWidthDm)
            .putInt("screenDistanceDm", s.screenDistanceDm).putInt("vrFovDeg", s.vrFovDeg)
            .putInt("eyeHeightCm", s.eyeHeightCm).putBoolean("steadyHandAim", s.steadyHandAim)
            .putBoolean("joyConTracking", s.joyConTracking).putInt("refreshHz", s.refreshHz)
            .putInt("sbsHz", s.sbsHz)
        // Each profile's resolution is stored under "resolution.<PROFILE>", which readSettings
        // reads back.
        s.resolutions.forEach { (profile, key) -> e.putString("resolution.${profile.name}", key) }
        e.apply()
    }

    /** The vertical field of view of a display with a [diagonalDeg] field of view and [width]×[height] pixels. */
    private fun verticalFov(diagonalDeg: Float, width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 0f
        val diagonal = Math.hypot(width.toDouble(), height.toDouble())
        // The tangent of half the diagonal angle is scaled by height/diagonal. A 50° diagonal at
        // 1920x1080 gives tan 25° ≈ 0.466 × 1080 / 2203 ≈ 0.229, so atan ≈ 12.9° and about 25.8°
        // vertically.
        val half = Math.tan(Math.toRadians(diagonalDeg / 2.0)) * height / diagonal
        return Math.toDegrees(2 * Math.atan(half)).toFloat()
    }

    /**
     * The action of the USB permission broadcast that init's receiver listens for.
     */
    private const val USB_PERMISSION = "com.taldevik.launcher.GLASSES_USB"
    private const val PERMISSION_WAIT_MS = 8_000L
}
