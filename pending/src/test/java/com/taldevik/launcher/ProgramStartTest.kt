package com.taldevik.launcher

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on its host: Robolectric boots App, HOME starts HomeActivity as Android
 * does, and the activity it hands on to is started and shown. The screen's picture and text are
 * written to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStartTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun pressHome(): Intent {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun homeOpensTheFrontEndAndShowsIt() {
        val next = pressHome()
        assertEquals(FrontEndActivity::class.java.name, next.component?.className)
        val activity = Robolectric.buildActivity(FrontEndActivity::class.java, next).setup().get()
        val texts = ScreenReader.texts(activity)
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        File(out, "screen.png").outputStream().use {
            ScreenReader.picture(activity).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        assertTrue("the front end shows nothing", texts.isNotEmpty())
    }
}
