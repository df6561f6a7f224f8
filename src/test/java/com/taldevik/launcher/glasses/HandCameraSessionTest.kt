package com.taldevik.launcher.glasses

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import android.util.SizeF
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.handtracking.HandCamera
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.session.SessionActivityHarness
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import stubs.devices.GlassesStandIns
import stubs.devices.XrealGlassesStandIn
import stubs.runtime.CompositorStandIn
import stubs.runtime.GuestSignalsStandIn
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import stubs.runtime.SteamVrAgentStandIn
import stubs.runtime.SurfaceStandIn

/** Hand tracking through the phone's camera: the tracking tab asks for the camera, a SteamVR session opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CompositorStandIn::class, GuestSignalsStandIn::class, SurfaceStandIn::class])
class HandCameraSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()
    private val session = SessionActivityHarness()
    private val agent = SteamVrAgentStandIn(app)

    @Before
    fun installRuntime() {
        LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
        GuestStandIns.installProot(app)
        CompositorStandIn.clientDir = File(LinuxRuntime.sessionRoot(app), "xdg")
        assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
    }

    @After
    fun end() {
        session.close()
        agent.close()
        server.close()
    }

    /** A front camera able to stream at 30 fps. */
    private fun addFrontCamera() {
        // Characteristics for a front lens with a 4000x3000 sensor and a 15–30 fps target range.
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.2f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(4.0f, 3.0f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", c)
        // The app's start lists the cameras once per process, before this one was there.
        Thread.getAllStackTraces().keys.filter { it.name == "addon-packs" }.forEach { it.join(10_000) }
        // The join comes first, then the static camera list is cleared so HandTracking lists the
        // cameras again and finds camera "1"; clearing before the join could let a listing still
        // running fill the list without the new camera.
        HandTracking::class.java.getDeclaredField("cameras").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theTrackingTabAsksForTheCameraAndASteamVrSessionOpensIt() {
        XrealGlassesStandIn().use {
            addFrontCamera()
            // The tracking models are on the device (their download host is outside).
            File(AddonPack.TRACKING.dir(app), AddonPack.COMPLETE).apply { parentFile!!.mkdirs(); writeText("") }
            agent.running = true
            // USB plug with the permission already granted, then the display the glasses expose,
            // with a single 1920x1080 60 Hz mode.
            GlassesStandIns.plugUsb(XrealModel.PRODUCT_1S, "XREAL 1S", granted = true)
            GlassesStandIns.plugDisplay("XREAL 1S", listOf(Triple(1920, 1080, 60f)))
            Glasses.setGameOnGlasses(false)
            val intent = Intent(app, SessionActivity::class.java).putExtra("mode", "run").putExtra("program", "/usr/games/demo")
            val activity = session.launch(intent).get()
            // The ready phase alone is not enough: the loading overlay must also be gone before
            // anything is clicked.
            session.await("the session") { SessionState.phase == SessionPhase.READY && !activity.loading.visible }
            session.frames(60)
            // Opening the glasses panel and allowing the link makes the glasses controllable,
            // which is awaited next.
            session.click(activity, "glasses-button")
            session.click(activity, app.getString(R.string.glasses_allow))
            session.await("the link") { Glasses.state.value.canControl }
            // The tracking tab's phone camera group asks once.
            session.await("the camera asked for") { shadowOf(activity).lastRequestedPermission != null }
            val asked = shadowOf(activity).lastRequestedPermission
            // The request holds exactly one permission, CAMERA.
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            // No hand camera exists while the permission has only been asked for.
            assertTrue(activity.handCamera == null)
            // The shadow grant makes later permission checks pass; the result is then delivered by
            // hand, with the request's own code and permissions, the way the system would deliver
            // it.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertTrue(HandTracking.settings.value.enabled && HandTracking.settings.value.permitted)
            // HandCamera's private device field is read by reflection; it turns non-null only once
            // the camera is open.
            val device = HandCamera::class.java.getDeclaredField("device").apply { isAccessible = true }
            session.await("the camera open") { activity.handCamera?.let { device.get(it) } != null }
        }
    }
}
