package com.taldevik.launcher

import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

/** App's start: the main process runs the full start, the side processes return early. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun mainProcessRecordsCrashesAndRegistersTheStores() {
        // File sync wraps the crash handler at the end of the start; the crash still reaches the log.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("test crash"))
        val log = File(app.filesDir, "crash.log")
        assertTrue("crash not recorded", log.exists() && log.readText().contains("test crash"))
        for (store in listOf(Store.GOG, Store.EPIC, Store.AMAZON, Store.ITCH, Store.XBOX, Store.BATTLENET)) {
            assertNotNull("$store not registered", StoresState.backend(store))
        }
    }

    @Test
    fun xboxLoginProcessSkipsTheFullStart() {
        Thread.setDefaultUncaughtExceptionHandler(null)
        ShadowApplication.setProcessName("${app.packageName}:xboxlogin")
        app.onCreate()
        assertNull(Thread.getDefaultUncaughtExceptionHandler())
    }
}
