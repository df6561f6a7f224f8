package com.taldevik.launcher

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeHiddenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun hidingAnAppStoresItAndShowingItAgainDropsIt() {
        HomeHidden.load(context)
        HomeHidden.set(context, "com.example.game/.Main", true)
        assertTrue("com.example.game/.Main" in HomeHidden.keys)
        val saved = context.getSharedPreferences("home_launcher", Context.MODE_PRIVATE).getStringSet("hidden", null)
        assertEquals(setOf("com.example.game/.Main"), saved)

        HomeHidden.set(context, "com.example.game/.Main", false)
        assertFalse("com.example.game/.Main" in HomeHidden.keys)
    }
}
