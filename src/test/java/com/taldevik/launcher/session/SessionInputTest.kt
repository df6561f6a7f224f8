/*
 * Exercises input in live sessions under Robolectric: gamepad keys and sticks, touch, pen, mouse,
 * keyboards, a Bluetooth controller, air triggers and second screens. Each is checked where it
 * lands, either in the virtual pads' ring files under the session's dev/input read through
 * PadRingReader, or in the lines CompositorStandIn.input records. Every test starts a session with
 * start, which waits for READY and a hidden loading screen. It then drives the Compose screens
 * through the private helpers. roots gathers every Compose root, popups included; click and slide
 * act on semantics nodes; touch sends one finger; drawer and closeDrawer use Back.
 * PadRingReader.head marks a ring position so later reads see only newer events.
 */
package com.taldevik.launcher.session

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.view.Display
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.DeckPanel
import com.taldevik.launcher.input.DualScreen
import com.taldevik.launcher.input.HomeButtonService
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputProfile
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.KeyboardHost
import com.taldevik.launcher.input.SecondScreenMode
import com.taldevik.launcher.input.SessionTextInput
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.ui.SessionTyping
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowLooper
import stubs.runtime.AgentStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.LocalSocketStandIn
import stubs.runtime.PadRingReader
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SurfaceStandIn
import stubs.runtime.TextSocketStandIn

/**
 * Input in a running session: controllers, touch, keyboards and what they reach in the
 * guest (the virtual pads' ring files, read as the guest's input shim reads them, and the calls
 * the compositor stand-in records).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class, LocalSocketStandIn::class])
class SessionInputTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()
    /**
     * A getter, so the path is rebuilt from the session root on each read.
     */
    private val devInput get() = File(LinuxRuntime.sessionRoot(app), "dev/input")

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        // Cleared before every test so compositor calls from one test do not appear in the next
        // one's checks.
        CompositorStandIn.input.clear()
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        server.close()
    }

    /** Starts a session in [mode] as the front end does and waits until the game shows. */
    private fun start(mode: String = "run", gameId: String? = null): SessionActivity {
        val intent = Intent(app, SessionActivity::class.java).putExtra("mode", mode).putExtra("gameId", gameId)
        // Only the run mode names a program for the guest to run.
        if (mode == "run") intent.putExtra("program", "/usr/games/demo")
        val activity = session.launch(intent).get()
        // Adding the activity to shown lets roots, and so click, search its window alongside the
        // windows Android lists.
        shown += activity
        session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
        session.frames(60)
        return activity
    }

    /**
     * A gamepad key event with deviceId [device] and source SOURCE_GAMEPAD; repeat, meta, scan
     * code and flags are all 0.
     */
    private fun pad(device: Int, code: Int, action: Int) = KeyEvent(
        0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD,
    )

    @Test
    fun aGamepadsPressReachesItsPlayersVirtualPad() {
        val activity = start()
        // The guest's /dev/input is the session's folder, bound before the guest started.
        assertTrue("${devInput.path}:/dev/input" in LinuxRuntime.lastBinds(app))
        assertTrue("${File(app.filesDir, ".wayland-rt").path}:/run/user/0" in LinuxRuntime.lastBinds(app))
        // Devices 7 and 8 each press and release A. The press lands on ring 0 and ring 1
        // respectively, each ending in 1 (down) then 0 (up).
        for (device in listOf(7, 8)) {
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
        }
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH).takeLast(2))
        assertEquals(listOf(1, 0), PadRingReader(devInput, 1).key(PadRingReader.BTN_SOUTH).takeLast(2))
    }

    @Test
    fun theDeadZoneSetInSetupHoldsASmallStickMoveAtZero() {
        // Setup's page, as the front end shows it, with frames paused as in a session (see SessionActivityHarness).
        ShadowChoreographer.setPaused(true)
        // Paused frames with a 16 ms delay match what SessionActivityHarness.launch sets, so the
        // front end's frames run only as session.frames moves the clock.
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        val frontEnd = Robolectric.buildActivity(
            FrontEndActivity::class.java, Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "setup"),
        ).setup()
        session.frames(30)
        // session.click searches the front end's own windows. The private click below is used
        // after the front end is added to shown.
        session.click(frontEnd.get(), app.getString(R.string.setup_tab_controller))
        shown += frontEnd.get()
        click("controller-dead-zone")
        click(app.getString(R.string.ctrl_percent, 30))
        // The front end leaves shown before it is destroyed; the session activity that start
        // builds is added in its place.
        shown -= frontEnd.get()
        frontEnd.pause().stop().destroy()
        val activity = start()
        // head marks the ring's current end, so abs(0, mark) reads only the X values written after
        // it.
        val mark = PadRingReader(devInput, 0).head()
        // 0.25 on AXIS_X lies inside the 30% dead zone picked above, so every X value written
        // after the mark must be 0.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 0.25f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val t = SystemClock.uptimeMillis()
        // One joystick pointer from device 7. Joystick motion goes in through
        // dispatchGenericMotionEvent, not dispatchTouchEvent.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(
            t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 7, 0,
            InputDevice.SOURCE_JOYSTICK, 0,
        ))
        val x = PadRingReader(devInput, 0).abs(0, mark)
        // isNotEmpty proves the move wrote something at all; all zeros proves the dead zone held
        // it.
        assertTrue(x.isNotEmpty() && x.all { it == 0 })
    }

    @Test
    fun inDirectModeATapReachesTheCompositorAndTheLongPressSettingChangesAHold() {
        val activity = start()
        // Switches touch to direct mode on the drawer's controller page, then backs out of the
        // drawer before touching the game.
        drawer(activity, "controller")
        click("touch")
        click(app.getString(R.string.mode_touch_direct))
        closeDrawer(activity)
        val root = activity.window.decorView
        // Each press clears the record, then keeps only the first three words of every touch or
        // scene line. Traces are thus compared by kind and leading fields.
        fun press(holdMs: Long): List<String> {
            CompositorStandIn.input.clear()
            touch(activity, root.width / 2f, root.height / 2f, holdMs)
            return CompositorStandIn.input.filter { it.startsWith("touch") || it.startsWith("scene") }.map { it.split(" ").take(3).joinToString(" ") }
        }
        // A 40 ms tap in direct mode reaches the compositor as one touch down and one touch up.
        assertEquals(listOf("touch 0 0", "touch 1 0"), press(40))
        // A hold clicks the left button; with "none" as the long press it stays a touch.
        assertEquals(listOf("scene 3 272", "scene 3 272"), press(1500))
        // The long-press gesture is changed to hold-left in the drawer, and the same 1500 ms hold
        // is then checked again.
        drawer(activity, "controller")
        click("long-press")
        click(app.getString(R.string.gesture_hold_left))
        closeDrawer(activity)
        // A first finger that misses the on-screen controls is handled once: one down, one up.
        assertEquals(listOf("touch 0 0", "touch 1 0"), press(1500))
    }

    @Test
    fun textTheGuestRefusesGoesOverTheTextSocket() {
        // The text delivery is one per process, built on the first session's app: this test's.
        SessionTextInput::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        start()
        // The focus change is delivered by hand before the text is fired.
        session.activity!!.windowFocusChanged(true)
        TextSocketStandIn(File(LinuxRuntime.sessionRoot(app), "text-input.sock")).use { guest ->
            assertTrue(CompositorStandIn.fireTextFallback("grüße", 1))
            // The text is awaited rather than checked at once, because the socket is read off the
            // main thread. The non-ASCII letters must arrive as the same string.
            session.await("the text on the socket") { guest.texts.isNotEmpty() }
            assertEquals(listOf("grüße"), guest.texts)
        }
    }

    @Test
    fun anAirTriggerMappedToAPressesA() {
        // The trigger device is added to InputManager before start, so it is already listed when
        // the session begins.
        val trigger = ShadowInputDevice.makeInputDeviceNamed("nubia_tgk_keys")
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(trigger)
        val activity = start()
        drawer(activity, "controller")
        // Opens the air-trigger sheet, turns triggers on, and maps the left trigger to A.
        click(app.getString(R.string.air_triggers_open))
        click("air-triggers-toggle")
        click("air-trigger-left")
        click(InputControl.A.label)
        closeDrawer(activity)
        val mark = PadRingReader(devInput, 0).head()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // The left trigger's key code, sent from the trigger's device id with a keyboard
            // source.
            val key = KeyEvent(0, 0, action, AirTrigger.LEFT.keyCode, 0, 0, trigger.id, 0, 0, InputDevice.SOURCE_KEYBOARD)
            // Robolectric's InputEvent answers getDevice() from its shadow, never from the device list.
            Shadow.extract<ShadowInputEvent>(key).setDevice(trigger)
            activity.dispatchKeyEvent(key)
            // Two frames after each key let the mapped press reach the ring before the next event.
            session.frames(2)
        }
        // From the mark, the ring holds exactly one press and one release of BTN_SOUTH.
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark))
    }

    /** The centre of the first shown on-screen control [control], in window coordinates. */
    private fun centreOf(activity: SessionActivity, control: InputControl): Pair<Float, Float> {
        val surface = activity.onScreenControls!!.inputSurface
        // first throws if the surface shows no element for [control]; when several are shown, the
        // first one is used.
        val e = surface.shownElements.first { it.control == control }
        val at = IntArray(2).also(surface::getLocationInWindow)
        // Fractions are scaled by the surface size and offset by its window position. For example,
        // a surface at (0, 600) sized 1000 by 400, with x 0.7, width 0.1, y 0.5 and height 0.2,
        // gives (750, 840).
        return at[0] + (e.x + e.width / 2) * surface.width to at[1] + (e.y + e.height / 2) * surface.height
    }

    @Test
    fun theOnScreenGamepadsAReachesThePad() {
        val activity = start()
        val (ax, ay) = centreOf(activity, InputControl.A)
        // A 40 ms touch at A's centre. takeLast(2) checks the newest two values without a mark.
        touch(activity, ax, ay)
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH).takeLast(2))
    }

    @Test
    fun theDisplayPagesFrameRateCapReachesThePacing() {
        val activity = start()
        drawer(activity, "display")
        // slide sets the slider's progress straight to 60. Both the shared SessionState and the
        // activity must then read 60.
        slide(app.getString(R.string.drawer_fps_cap), 60f)
        assertEquals(60, SessionState.fpsLimit)
        assertEquals(60, activity.fpsLimit)
    }

    @Test
    fun theSessionPagesSuspendChoiceIsWhatTheServiceReads() {
        val activity = start()
        drawer(activity, "session")
        // Opens the suspend row and picks Never; the stored policy is read back for the run mode.
        click("suspend")
        click(app.getString(R.string.common_never))
        assertEquals("never", SessionPrefs.suspendPolicy(app, "run"))
        assertEquals("never", activity.suspendPolicy)
    }


    @Test
    fun keyboardsReachTheGuest() {
        val activity = start()
        CompositorStandIn.input.clear()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Key A from device 3 with scan code 30 and a keyboard source. The compositor lines
            // must carry that scan code, with 1 for down and 0 for up.
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_A, 0, 0, 3, 30, 0, InputDevice.SOURCE_KEYBOARD))
        }
        session.frames(5)
        assertEquals(listOf("key 30 1", "key 30 0"), CompositorStandIn.input.filter { it.startsWith("key") })
        // The on-screen pad's keyboard button opens the PC keyboard; its keys go to the guest.
        val surface = activity.onScreenControls!!.inputSurface
        // The keyboard button is found by its id builtin:keyboard rather than by an InputControl.
        val button = surface.shownElements.first { it.id == "builtin:keyboard" }
        val at = IntArray(2).also(surface::getLocationInWindow)
        touch(activity, at[0] + (button.x + button.width / 2) * surface.width, at[1] + (button.y + button.height / 2) * surface.height)
        assertTrue(activity.pcKeyboardOpen)
        CompositorStandIn.input.clear()
        // The key is the first node whose text is exactly "a", searched in the unmerged tree so
        // the key's own text node is visible. firstNotNullOf throws if no root has one.
        val key = roots().firstNotNullOf { root ->
            root.measureAndLayoutForTest()
            fun find(n: SemanticsNode): SemanticsNode? =
                if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "a" } == true) n
                else n.children.firstNotNullOfOrNull(::find)
            find(root.semanticsOwner.unmergedRootSemanticsNode)
        }.boundsInWindow
        // A touch at the key's centre, in window coordinates, must send the same scan code down to
        // the compositor.
        touch(activity, key.center.x, key.center.y)
        // The recorded input is the failure message, so a miss prints every line that was
        // recorded.
        assertTrue(CompositorStandIn.input.toString(), "key 30 1" in CompositorStandIn.input)
    }

    @Test
    fun withTheEvdevMouseOnALockedPointersMoveReachesTheMouseRing() {
        val activity = start()
        drawer(activity, "controller")
        // Turns the evdev mouse switch on before the pointer is locked.
        click("evdev-mouse")
        closeDrawer(activity)
        // The lock is fired before the move, and the frames let the session act on it.
        CompositorStandIn.firePointerLock(true)
        session.frames(5)
        val t = SystemClock.uptimeMillis()
        // A relative mouse move of 5 by 3 sent as a trackball event. Ring 4 must get code 0 with
        // value 5, then code 1 with value 3.
        activity.dispatchTrackballEvent(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5f, 3f, 0).apply { source = InputDevice.SOURCE_MOUSE_RELATIVE },
        )
        assertEquals(listOf(0 to 5, 1 to 3), PadRingReader(devInput, 4).rel().map { it.code to it.value })
    }

    @Test
    fun theHomeButtonServicePressesTheGuideInASteamSession() {
        // Started in the steam mode; the guide press is read from pad 0's ring.
        start("steam")
        session.activity!!.windowFocusChanged(true)
        val service = Robolectric.buildService(HomeButtonService::class.java).create().get()
        val guide = PadRingReader(devInput, 0)
        val mark = guide.head()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Android hands the service the key (onKeyEvent is protected: called as the system does).
            val onKey = HomeButtonService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            assertTrue(onKey.apply { isAccessible = true }.invoke(service, KeyEvent(0, 0, action, KeyEvent.KEYCODE_HOME, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD)) as Boolean)
            session.frames(2)
        }
        // From the mark, the home key must show on pad 0 as one BTN_MODE press and release.
        assertEquals(listOf(1, 0), guide.key(PadRingReader.BTN_MODE, mark))
    }

    @Test
    fun aSteamControllersBluetoothReportPressesA() {
        // BLUETOOTH_CONNECT is granted so the session may read bonded devices and connect to them.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // A bonded LE device with the controller's name, set up before start so the session finds
        // it.
        val controller = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(controller).setName("SteamController")
        shadowOf(controller).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(adapter).setBondedDevices(setOf(controller))
        // A notifying input characteristic with a writable descriptor, placed in a primary service
        // that discovery will find.
        val input = BluetoothGattCharacteristic(
            UUID.fromString("100f6c33-1735-4313-b402-38567131e5f3"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
        ).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        val service = BluetoothGattService(UUID.fromString("100f6c32-1735-4313-b402-38567131e5f3"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(input) }
        start()
        // The Bluetooth stack's side: the controller connects, its services are found, a report arrives.
        val gatt = shadowOf(controller).bluetoothGatts.single()
        // The service is registered before discovery so discoverServices can report it.
        shadowOf(gatt).addDiscoverableService(service)
        // The connection comes first and discovery second, in the order the stack reports them.
        // The frames let the session react.
        shadowOf(controller).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        gatt.discoverServices()
        session.frames(5)
        val callback = shadowOf(gatt).gattCallback
        try {
            val mark = PadRingReader(devInput, 0).head()
            // Chunk flags 0x10 (buttons), then three button bytes: 0x80 is A.
            callback.onCharacteristicChanged(gatt, input, byteArrayOf(0x10, 0, 0x80.toByte(), 0, 0))
            // A chunk with no button bits releases A, giving the 1 then 0 read from the mark.
            callback.onCharacteristicChanged(gatt, input, byteArrayOf(0x10, 0, 0, 0, 0))
            session.frames(2)
            assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark))
        } finally {
            // The disconnect sits in finally, so the controller is released even when the check
            // fails.
            shadowOf(controller).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        }
    }


    @Test
    fun theDrawersScreenPickerOpensTheControlsOnASecondScreen() {
        // FLAG_PRESENTATION lets a Presentation be shown on the added display.
        val id = ShadowDisplayManager.addDisplay("w540dp-h960dp", 2) // an external display (Display.TYPE_EXTERNAL)
        Shadow.extract<ShadowDisplay>(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val activity = start()
        drawer(activity, "controller")
        click("drawer-screen-picker")
        click(app.getString(R.string.second_mode_keyboard_trackpad))
        // checkNotNull fails the test if picking the mode made no presentation.
        val panel = checkNotNull(activity.secondScreenPresentation)
        assertTrue(panel.isShowing)
        // The panel must sit on the added display, not on the default one.
        assertEquals(id, panel.display.displayId)
        assertEquals(SecondScreenMode.KEYBOARD_TRACKPAD, activity.secondScreenMode)
    }


    @Test
    fun theDrawersScreenPickerOffersTheMenuOnlyWhereTheDrawerDocks() {
        // The display's id is not needed here; the test only needs the external screen to exist.
        secondScreen()
        val activity = start()
        // Collects every test tag across all roots, each laid out first, so the picker's entries
        // can be checked by tag.
        fun tags(): List<String> = roots().flatMap { r ->
            r.measureAndLayoutForTest()
            fun walk(n: SemanticsNode): List<String> =
                listOfNotNull(n.config.getOrNull(SemanticsProperties.TestTag)) + n.children.flatMap(::walk)
            walk(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        // The default dual-screen mode docks the drawer on a built-in screen only: on this external
        // one the picker offers neither the menu nor a Menu mode.
        drawer(activity, "controller")
        click("drawer-screen-picker")
        assertTrue("screen-picker:${SecondScreenMode.KEYBOARD_TRACKPAD.id}" in tags())
        assertFalse("screen-picker:${SecondScreenMode.MENU.id}" in tags() || "screen-picker-menu" in tags())
        click("drawer-screen-picker")
        closeDrawer(activity)
        // Setup's dual-screen sessions "on" takes any second screen: back in the session, the drawer
        // docks there, and its picker offers the menu once, as the menu entry.
        SessionPrefs.setDualScreenSessionMode(app, DualScreen.MODE_ON)
        // The same controller goes through pause, stop, restart and resume, and the same activity
        // object is checked after it.
        session.activity!!.pause().stop().restart().resume()
        session.frames(60)
        assertTrue(activity.drawerDocked)
        click("drawer-screen-picker")
        // On the docked screen the menu is offered as screen-picker-menu, never as a MENU mode
        // entry.
        assertTrue("screen-picker-menu" in tags())
        assertFalse("screen-picker:${SecondScreenMode.MENU.id}" in tags())
    }

    @Test
    fun onADockedScreenTheBarsMenuEntryAndCloseShowTheMenuThereAgainAfterAModeIsPicked() {
        secondScreen()
        SessionPrefs.setDualScreenSessionMode(app, DualScreen.MODE_ON)
        val activity = start()
        // The menu counts as docked only when the drawer is docked and the presentation also
        // reports the menu shown.
        fun menuDocked() = activity.drawerDocked && activity.secondScreenPresentation?.menuShown == true
        assertTrue(menuDocked())
        // A mode picked in the docked menu takes the screen, undocking the drawer; the bar's menu
        // entry, then its Close, bring the menu back there.
        for (open in listOf("screen-picker-menu", "bottom-bar-close")) {
            click("drawer-screen-picker")
            click("screen-picker:${SecondScreenMode.KEYBOARD_TRACKPAD.id}")
            assertFalse(activity.drawerDocked)
            if (open == "screen-picker-menu") click("bottom-bar-screen")
            click(open)
            assertTrue(menuDocked())
        }
    }

    @Test
    fun theAchievementsPageOpensTheOverlayWithTheGamesTitleAndBackClosesIt() {
        // App 440 is put in the library cache and given a sidecar in its install folder; the
        // overlay must then show its title.
        LibraryCache.save(app, listOf(Library.SteamGame(440, "Portal", source = Store.STEAM.id, storeId = "440")))
        StoreGameSidecar(Store.STEAM, "440", "Portal").write(StoreInstallRoot.folderFor(app, Store.STEAM, "440", "Portal", null))
        AgentStandIn(AgentGuest.dir(app)).use { agent ->
            agent.focusedApp = 440
            agent.achievements[440L] = JSONArray().put(JSONObject().put("strID", "first").put("strName", "First").put("bAchieved", true))
            val activity = start("steam")
            drawer(activity, "more")
            // The game in front arrives from the agent asynchronously, so the page waits for it
            // before clicking.
            session.await("the game in front") { activity.achievementsInFront != null }
            click("drawer-more-achievements")
            click(app.getString(R.string.achievements_title))
            assertTrue(activity.achievementsOpen)
            // The overlay is awaited across every root, popups included, because its texts can
            // show a frame late.
            session.await("the overlay") { "First" in roots().flatMap { r -> texts(r) } }
            assertTrue("Portal" in roots().flatMap { r -> texts(r) })
            // Back closes the open overlay, so achievementsOpen must be false afterwards.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            session.frames(60)
            assertFalse(activity.achievementsOpen)
        }
    }

    @Test
    fun aGamepadReachesThePadAgainAfterLeavingTheSessionAndComingBack() {
        val activity = start()
        // After the full pause, stop, restart and resume cycle, device 7 must still reach ring 0.
        session.activity!!.pause().stop().restart().resume()
        session.frames(20)
        val mark = PadRingReader(devInput, 0).head()
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark))
    }

    @Test
    fun aDeadZoneChosenInTheSessionsInputSettingsScalesTheStickAtOnce() {
        val activity = start()
        drawer(activity, "controller")
        click("input-profile-expand")
        click("input-profile-edit")
        assertTrue(activity.inputSettingsOpen)
        click("controller-dead-zone")
        // 25% is picked from the list; the Back pair then closes the input settings.
        click("25%")
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        session.frames(60)
        assertFalse(activity.inputSettingsOpen)
        val mark = PadRingReader(devInput, 0).head()
        // 0.6 lies above the 25% zone, so the ring must show a nonzero value rescaled over the
        // remaining range.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 0.6f) }
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        val t = SystemClock.uptimeMillis()
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(
            t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 7, 0,
            InputDevice.SOURCE_JOYSTICK, 0,
        ))
        // (0.6 - 0.25) / 0.75 of full tilt.
        assertEquals(15291, PadRingReader(devInput, 0).abs(0, mark).last())
    }

    @Test
    fun anAirTriggerMappedToAPressesTheOnScreenAThatAFingerThenLetsGo() {
        val trigger = ShadowInputDevice.makeInputDeviceNamed("nubia_tgk_keys")
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(trigger)
        val activity = start()
        drawer(activity, "controller")
        click(app.getString(R.string.air_triggers_open))
        click("air-triggers-toggle")
        click("air-trigger-left")
        click(InputControl.A.label)
        closeDrawer(activity)
        val mark = PadRingReader(devInput, 0).head()
        // Sends the trigger key with its device set on the shadow, then waits two frames.
        fun pull(action: Int) {
            val key = KeyEvent(0, 0, action, AirTrigger.LEFT.keyCode, 0, 0, trigger.id, 0, 0, InputDevice.SOURCE_KEYBOARD)
            Shadow.extract<ShadowInputEvent>(key).setDevice(trigger)
            activity.dispatchKeyEvent(key)
            session.frames(2)
        }
        // The trigger stays down while a finger taps A. From the mark only one press and one
        // release may show: the finger's lift lets A go even though the trigger is still held.
        pull(KeyEvent.ACTION_DOWN)
        // The trigger holds the on-screen A itself: a finger on it shares that press, and lifting it lets A go.
        val (ax, ay) = centreOf(activity, InputControl.A)
        touch(activity, ax, ay)
        assertEquals(listOf(1, 0), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark))
        // The trigger is released after the check so no held key is left for close.
        pull(KeyEvent.ACTION_UP)
    }

    @Test
    fun theDrawersScreenPickerTurnsTheSecondScreenOff() {
        val id = ShadowDisplayManager.addDisplay("w540dp-h960dp", 2) // an external display (Display.TYPE_EXTERNAL)
        Shadow.extract<ShadowDisplay>(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        val activity = start()
        drawer(activity, "controller")
        click("drawer-screen-picker")
        click(app.getString(R.string.second_mode_keyboard_trackpad))
        val panel = checkNotNull(activity.secondScreenPresentation)
        drawer(activity, "controller")
        click("drawer-screen-picker")
        // Picking none ends the mode, drops the presentation and hides the panel shown before.
        click(app.getString(R.string.second_mode_none))
        assertEquals(SecondScreenMode.NONE, activity.secondScreenMode)
        assertNull(activity.secondScreenPresentation)
        assertFalse(panel.isShowing)
    }

    @Test
    fun aPauseAsksForThePausedScreensPicture() {
        val activity = start()
        // The guest's pid, as the guest stand-in reports it (see SessionActivityInSessionTest).
        SessionState.guestPid = File(LinuxRuntime.sessionRoot(app), "guest.pid").readText().trim().toInt()
        // The pause goes through the service. The test waits for SessionState.suspended, then runs
        // frames so the paused picture can be taken.
        SessionService.pause(app)
        session.await("the pause") { SessionState.suspended }
        session.frames(20)
        assertNotNull(activity.pausedFrame)
    }

    /** The texts a Compose root shows. */
    private fun texts(root: ViewRootForTest): List<String> {
        // Laid out first so the semantics tree matches what is on screen now.
        root.measureAndLayoutForTest()
        fun walk(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }


    /** Every Compose root on screen, popups and dialogs included. */
    private fun roots(): List<ViewRootForTest> {
        // Android's window list is read by reflection from WindowManagerGlobal.mViews, so popups
        // and dialogs outside any activity window are found too.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        // Live activities from shown come first, then Android's windows. The first distinct drops
        // a decor view listed by both; the second drops a root reached twice.
        return (shown.filter { !it.isDestroyed }.map { it.window.decorView } + views.filterIsInstance<View>()).distinct().flatMap(::under).distinct()
    }

    /** Every Compose root under [v]. */
    private fun under(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { under(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [line] into the WoW chat sheet's field, looked for in [windows], and gives the field back. */
    private fun typeChat(windows: List<ViewRootForTest>, line: String): SemanticsNode {
        // Runs pending main-thread work so the chat sheet's field is in the tree before the
        // search.
        ShadowLooper.idleMainLooper()
        // The field is the first node with a SetText action, searched in the order [windows] are
        // given.
        val field = windows.firstNotNullOfOrNull { r ->
            fun find(n: SemanticsNode): SemanticsNode? =
                if (SemanticsActions.SetText in n.config) n else n.children.firstNotNullOfOrNull(::find)
            r.measureAndLayoutForTest()
            find(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        // SetText replaces the field's text with [line]. The node is returned so a caller can run
        // its IME action.
        checkNotNull(field) { "no chat field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(line))
        session.frames(10)
        return field
    }

    /** Activities whose screens [click] searches besides the windows Android lists. */
    private val shown = mutableListOf<Activity>()

    /**
     * Clicks the innermost clickable node that shows [label] (text, description or tag), or, for a
     * tagged row, the first clickable inside it; popups are searched first.
     */
    private fun click(label: String) {
        // Runs pending main-thread work so the latest composition is searched.
        ShadowLooper.idleMainLooper()
        fun names(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.TestTag))
        // True when the label is on this node or anywhere below it.
        fun has(n: SemanticsNode): Boolean = label in names(n) || n.children.any(::has)
        fun clickable(n: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.OnClick in n.config) n else n.children.firstNotNullOfOrNull(::clickable)
        // Children are searched before the node itself, so the deepest match wins. A clickable
        // whose subtree shows the label is taken; a non-clickable node carrying the label yields
        // the first clickable inside it. For example, a button holding the text "OK": the text
        // node has no clickable below and returns null, so the button is returned, not a row
        // around it.
        fun find(n: SemanticsNode): SemanticsNode? {
            n.children.firstNotNullOfOrNull(::find)?.let { return it }
            if (SemanticsActions.OnClick in n.config && has(n)) return n
            return if (label in names(n)) clickable(n) else null
        }
        // Roots are searched last first, so a popup or dialog added after the main window is
        // clicked before the screen under it.
        val node = roots().reversed().firstNotNullOfOrNull {
            it.measureAndLayoutForTest()
            find(it.semanticsOwner.unmergedRootSemanticsNode)
        }
        // On a miss the message lists every name in every root, showing what was on screen.
        checkNotNull(node) {
            "nothing to click named $label in " + roots().map { r ->
                fun texts(n: SemanticsNode): List<String> = names(n) + n.children.flatMap(::texts)
                texts(r.semanticsOwner.unmergedRootSemanticsNode)
            }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // Thirty frames after the click let the screen respond before the next step.
        session.frames(30)
    }

    /** Sets the slider of the row titled [title] to [value]. */
    private fun slide(title: String, value: Float) {
        ShadowLooper.idleMainLooper()
        // The first node at or below [n] that takes SetProgress.
        fun slider(n: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.SetProgress in n.config) n else n.children.firstNotNullOfOrNull(::slider)
        fun has(n: SemanticsNode): Boolean =
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == title } == true || n.children.any(::has)
        // Children come first, so the answer is the nearest node containing the title that also
        // has a slider below it. For a row holding a title text and a slider, the text finds no
        // slider, so the row returns its slider.
        fun find(n: SemanticsNode): SemanticsNode? =
            n.children.firstNotNullOfOrNull(::find) ?: if (has(n)) slider(n) else null
        val node = roots().firstNotNullOfOrNull { it.measureAndLayoutForTest(); find(it.semanticsOwner.unmergedRootSemanticsNode) }
        // SetProgress takes the raw value, for example 60f for a 60 fps cap.
        checkNotNull(node) { "no slider titled $title" }.config[SemanticsActions.SetProgress].action!!.invoke(value)
        session.frames(30)
    }

    /** Touches the window at ([x], [y]) for [holdMs], as a finger on the touchscreen. */
    private fun touch(activity: Activity, x: Float, y: Float, holdMs: Long = 40) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        // The main looper's clock moves by [holdMs] between down and up, so a 1500 ms hold runs
        // any timers the down set.
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        val u = SystemClock.uptimeMillis()
        // Up keeps downTime t with eventTime u, so down and up form one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        session.frames(20)
    }

    /** Opens the drawer with Back and shows its page [tab]. */
    private fun drawer(activity: SessionActivity, tab: String) {
        // Back is sent only while the drawer is closed; the page is then picked by its drawer-tab-
        // tag.
        if (!activity.drawerOpen) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            session.frames(60)
        }
        click("drawer-tab-$tab")
    }

    /** Backs out of the drawer, one layer a press. */
    private fun closeDrawer(activity: SessionActivity) {
        // At most three Back presses, stopping as soon as the drawer reports closed; a drawer
        // still open after three is left open.
        repeat(3) {
            if (!activity.drawerOpen) return
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            session.frames(60)
        }
    }

    /** Adds a second screen: an external display that takes presentations. */
    private fun secondScreen(): Int {
        val id = ShadowDisplayManager.addDisplay("w540dp-h960dp", 2) // Display.TYPE_EXTERNAL
        Shadow.extract<ShadowDisplay>(app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        return id
    }

    /** Opens [mode] on the second screen with the drawer's screen picker, then closes the drawer. */
    private fun pickSecondScreen(activity: SessionActivity, mode: SecondScreenMode) {
        // Opens the controller page and picks [mode] by its label string.
        drawer(activity, "controller")
        click("drawer-screen-picker")
        click(app.getString(mode.label))
        closeDrawer(activity)
    }

    /** The guest agent reports [event] through the app's agent provider, as its relay does. */
    private fun agentEvent(event: String) {
        // Calls the provider at <package>.agent with the method event and the JSON in request,
        // then gives the session 30 frames to act.
        app.contentResolver.call("${app.packageName}.agent", "event", null, Bundle().apply { putString("request", event) })
        session.frames(30)
    }

    @Test
    fun losingPointerCaptureReleasesTheMouseButtonHeldInTheGuest() {
        val activity = start()
        val t = SystemClock.uptimeMillis()
        // A mouse button press at (40, 40); the last button line must show it held.
        activity.dispatchGenericMotionEvent(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_BUTTON_PRESS, 40f, 40f, 0).apply { source = InputDevice.SOURCE_MOUSE },
        )
        assertEquals("button 272 true", CompositorStandIn.input.last { it.startsWith("button") })
        // Android tells the window's views that the capture is gone.
        activity.window.decorView.dispatchPointerCaptureChanged(false)
        // Losing capture must send a release for that same button.
        assertEquals("button 272 false", CompositorStandIn.input.last { it.startsWith("button") })
    }

    @Test
    fun theSecondScreensBarPicksTheDeckPanelAndCloseClosesTheScreen() {
        secondScreen()
        // The Deck's own pad, as choosing it on the controller page sets it.
        SessionState.deckPad = true
        // deckPad is shared state, so it is reset in finally even when a check fails.
        try {
            val activity = start()
            // The panel's Grips tab is stored in SessionPrefs. Close on the bar then ends the mode
            // and removes the presentation.
            pickSecondScreen(activity, SecondScreenMode.DECK_CONTROLS)
            click(app.getString(R.string.deck_tab_grips))
            assertEquals(DeckPanel.GRIPS, SessionPrefs.deckPanel(app))
            click("bottom-bar-close")
            assertEquals(SecondScreenMode.NONE, activity.secondScreenMode)
            assertEquals(null, activity.secondScreenPresentation)
        } finally {
            SessionState.deckPad = false
        }
    }

    @Test
    fun theSecondScreensDashboardKeepsThePagePickedForTheGame() {
        secondScreen()
        // gameId 42 keys the stored bottom page as game:42.
        val activity = start(gameId = "42")
        pickSecondScreen(activity, SecondScreenMode.DASHBOARD)
        click("bottom-page-downloads")
        assertEquals("downloads", SessionPrefs.gameBottomPage(app, "game:42"))
    }

    @Test
    fun theGuestsKeyboardTakesTheSecondScreenAndItsDismissalBringsBackThePanel() {
        secondScreen()
        SessionPrefs.setDualScreenSessionMode(app, DualScreen.MODE_ON)
        val activity = start()
        pickSecondScreen(activity, SecondScreenMode.DASHBOARD)
        // A second request while the keyboard is up keeps the panel to come back to.
        repeat(2) { agentEvent("""{"event":"keyboard","open":true}""") }
        // A keyboard request swaps the dashboard for the keyboard and trackpad mode.
        assertEquals(SecondScreenMode.KEYBOARD_TRACKPAD, activity.secondScreenMode)
        // The keyboard is raised on the second screen, which takes the typing.
        val panel = checkNotNull(activity.secondScreenPresentation)
        // Walks the presentation's views for KeyboardHost; single requires exactly one.
        fun hosts(v: View): List<KeyboardHost> = when (v) {
            is KeyboardHost -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { hosts(v.getChildAt(it)) }
            else -> emptyList()
        }
        assertTrue(hosts(panel.window!!.decorView).single().shown)
        // SessionTyping.displayId points at the second screen's display, which takes the typing.
        assertEquals(panel.display.displayId, SessionTyping.displayId)
        agentEvent("""{"event":"keyboard","open":false}""")
        // Closing the keyboard brings back the dashboard kept from before.
        assertEquals(SecondScreenMode.DASHBOARD, activity.secondScreenMode)
    }

    @Test
    fun theUnfoldedControlsSteamAndQamKeysTapTheirPadButtons() {
        // An unfolded foldable, with the controls below the game even with the built-in pad.
        RuntimeEnvironment.setQualifiers("sw700dp-w700dp-h1000dp")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        // Unfolded controls are on, and kept on even with a controller attached.
        SessionPrefs.setUnfoldedControls(app, true)
        SessionPrefs.setUnfoldedControlsWithController(app, true)
        start("steam")
        val pad = PadRingReader(devInput, 0)
        val mark = pad.head()
        click("bottom-bar-steam")
        click("bottom-bar-qam")
        // The bar's steam key taps BTN_MODE once: one press and one release after the mark.
        assertEquals(listOf(1, 0), pad.key(PadRingReader.BTN_MODE, mark))
        assertEquals(listOf(1, 0), pad.key(0x2c0, mark).takeLast(2)) // QAM: BTN_TRIGGER_HAPPY1
    }

    @Test
    fun wowChatOnAPhoneAloneAsksThenSendsTheLineTypedOverTheGame() {
        val activity = start()
        // Two agent events in this order: the focused program, then a focused text field owned by
        // the game. The chat keyboard is offered after them.
        agentEvent("""{"event":"focus","program":"C:\\Games\\WoW\\Wow.exe"}""")
        agentEvent("""{"event":"text-field","owner":"game","focused":true}""")
        click("wow-chat-keyboard")
        // With a phone alone the chat sheet is placed over the game.
        assertTrue(activity.wowChatOnTop)
        typeChat(roots(), "hello")
        click(app.getString(R.string.wow_chat_send))
        // The sent line reaches the compositor as a commit line.
        assertTrue(CompositorStandIn.input.toString(), "commit hello" in CompositorStandIn.input)
        // The game closes its chat and opens it again; the field's own Send key sends the next line once.
        agentEvent("""{"event":"text-field","owner":"game","focused":false}""")
        agentEvent("""{"event":"text-field","owner":"game","focused":true}""")
        // OnImeAction is the field's own Send key. The count must be exactly 1, so the line is not
        // sent twice.
        typeChat(roots(), "again").config[SemanticsActions.OnImeAction].action!!.invoke()
        session.frames(30)
        assertEquals(CompositorStandIn.input.toString(), 1, CompositorStandIn.input.count { it == "commit again" })
        // After that send the sheet is no longer over the game.
        assertFalse(activity.wowChatOnTop)
    }

    @Test
    fun wowChatWithABuiltInSecondScreenIsOnThatScreenAndLeavesItsPanelAfter() {
        secondScreen()
        SessionPrefs.setDualScreenSessionMode(app, DualScreen.MODE_ON)
        val activity = start()
        pickSecondScreen(activity, SecondScreenMode.DASHBOARD)
        agentEvent("""{"event":"focus","program":"C:\\Games\\WoW\\Wow.exe"}""")
        agentEvent("""{"event":"text-field","owner":"game","focused":true}""")
        click("wow-chat-keyboard")
        // The sheet is on the bottom screen; the main screen keeps the game.
        assertFalse(activity.wowChatOnTop)
        // The field is searched only under the presentation's window, because the sheet is on that
        // screen.
        typeChat(under(checkNotNull(activity.secondScreenPresentation).window!!.decorView), "hello")
        click(app.getString(R.string.wow_chat_send))
        assertTrue(CompositorStandIn.input.toString(), "commit hello" in CompositorStandIn.input)
        // The dashboard stays the second screen's mode after the chat.
        assertEquals(SecondScreenMode.DASHBOARD, activity.secondScreenMode)
    }

    @Test
    fun theControllerPageLeavesOutTheOnScreenButtonSwitchesWhileTheButtonsAreHidden() {
        // With on-screen controls set to never, the page must still list rumble but leave out the
        // keyboard-button switch.
        SessionPrefs.setOscMode(app, "never")
        val activity = start()
        drawer(activity, "controller")
        val shown = roots().flatMap(::texts)
        assertTrue(app.getString(R.string.ctrl_rumble) in shown)
        assertFalse(app.getString(R.string.ctrl_keyboard_button) in shown)
    }

    @Test
    fun wowChatsRememberedAnswerIsKeptForTheNextSession() {
        fun chatOpens() {
            agentEvent("""{"event":"focus","program":"C:\\Games\\WoW\\Wow.exe"}""")
            agentEvent("""{"event":"text-field","owner":"game","focused":true}""")
        }
        start()
        chatOpens()
        click("wow-chat-keyboard") // "Remember" is on
        // close ends the session. service is cleared so the next start's deliver builds a fresh
        // service controller.
        session.close()
        session.service = null
        val next = start()
        chatOpens()
        // The remembered answer skips the choice and puts the sheet over the game at once.
        assertFalse(next.wowChat.choosing)
        assertTrue(next.wowChatOnTop)
    }

    @Test
    fun aPenRemovedWithItsTipDownEndsItsStroke() {
        val activity = start()
        val root = activity.window.decorView
        // A stylus pointer from device 9, pressing at the window's centre.
        val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val coords = MotionEvent.PointerCoords().apply { x = root.width / 2f; y = root.height / 2f; pressure = 1f }
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(
            t, t, MotionEvent.ACTION_DOWN, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 9, 0, InputDevice.SOURCE_STYLUS, 0,
        ))
        // The second word of the last pen line, read as a number.
        fun lastPen() = CompositorStandIn.input.last { it.startsWith("pen") }.split(" ")[1].toInt()
        assertEquals(3, lastPen()) // in range, tip down
        // Android tells the activity's device listener that the pen is gone.
        (SessionActivity::class.java.getDeclaredField("deviceListener").apply { isAccessible = true }
            .get(activity) as InputManager.InputDeviceListener).onInputDeviceRemoved(9)
        // After the device listener hears that device 9 was removed, the last pen line must read
        // 0.
        assertEquals(0, lastPen())
    }

    @Test
    fun aRouterSetWhileAGamepadIsAlreadyAPlayerTakesItsPressesThroughTheProfile() {
        val activity = start()
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
        // The router is set again with the gamepad already player one; a profile then turns its A off.
        val bridge = checkNotNull(activity.padBridge)
        // The router is set to itself while device 7 is already player one.
        bridge.setInputRouter(bridge.inputRouter)
        // The profile disables A for physical pads, so no BTN_SOUTH may follow the mark.
        bridge.setInputProfile(InputProfile(InputProfile.GAME).withBinding(InputRole.PHYSICAL, InputControl.A, InputAction.Disabled))
        val mark = PadRingReader(devInput, 0).head()
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
        activity.dispatchKeyEvent(pad(7, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
        assertEquals(emptyList<Int>(), PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark))
    }

    @Test
    fun withTheBuiltInPadOffTheDevicesOwnControlsTakeNoPlayer() {
        // Steam's controller set to none, after a session that ran a program: the activity sets the bridge up
        // before the service records the new session's mode.
        SessionPrefs.setSteamController(app, "none")
        // The recorded mode is set to run before start, as a session that ran a program would
        // leave it.
        SessionState.mode = "run"
        // An internal gamepad with id 11, added before start.
        val builtIn = InputDevice.Builder().setId(11).setName("handheld-pad").setSources(InputDevice.SOURCE_GAMEPAD).setExternal(false).build()
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(builtIn)
        val activity = start("steam")
        fun pressA(device: Int): List<Int> {
            val mark = PadRingReader(devInput, 0).head()
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN))
            activity.dispatchKeyEvent(pad(device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP))
            return PadRingReader(devInput, 0).key(PadRingReader.BTN_SOUTH, mark)
        }
        // The built-in pad's A reaches no ring, while device 7, plugged in, becomes player one.
        assertEquals(emptyList<Int>(), pressA(builtIn.id))
        // A gamepad plugged in is player one.
        assertEquals(listOf(1, 0), pressA(7))
    }

    @Test
    fun aFingerHeldStillOnSteamsTouchTrackpadLetsTheRightStickGo() {
        // steam-touch picks the on-screen mode that builds steamTouchControls.
        SessionPrefs.setOscMode(app, "steam-touch")
        // Steam's touch controls are set up only while the recorded session mode is Steam's.
        SessionState.mode = "steam"
        // checkNotNull below fails the test if the touch controls were not built.
        val activity = start("steam")
        val view = checkNotNull(activity.steamTouchControls)
        // A finger on the middle of the stock trackpad (x .74 to .96, y .55 to .95 of the view), as the window hands it to the view.
        val x = .85f * view.width
        val y = .75f * view.height
        val t = SystemClock.uptimeMillis()
        // Each event keeps downTime t and takes the current uptime as its eventTime.
        fun finger(action: Int, dx: Float) = view.dispatchTouchEvent(
            MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x + dx, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN },
        )
        // ABS_RX of the pad Steam's touch controls drive (slot 5).
        fun rightX() = PadRingReader(devInput, 5).abs(3).last()
        finger(MotionEvent.ACTION_DOWN, 0f)
        session.frames(1)
        // A 20 px move to the right must push the right stick's X above 0.
        finger(MotionEvent.ACTION_MOVE, 20f)
        assertTrue(rightX() > 0)
        // The finger stays where it is: no event comes, and the stick goes back to the middle.
        session.frames(10)
        // With no further event for ten frames, the stick must read 0 again.
        assertEquals(0, rightX())
        // The finger lifts at the last place it moved to.
        finger(MotionEvent.ACTION_UP, 20f)
    }
}
