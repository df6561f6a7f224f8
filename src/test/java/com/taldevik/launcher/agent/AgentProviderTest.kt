package com.taldevik.launcher.agent

import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.ui.DeveloperTools
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent's calls into the app: store and native commands wait for the developer tools. */
@RunWith(RobolectricTestRunner::class)
class AgentProviderTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun call(method: String, request: String) = JSONObject(
        app.contentResolver.call("${app.packageName}.agent", method, null, Bundle().apply { putString("request", request) })!!
            .getString("json")
    )

    @Test
    fun commandsAnswerWithTheirOwnCodesAndRunOnceTheDeveloperToolsAreOn() {
        assertEquals("COMMANDS_DISABLED", call("library", "{}").getJSONObject("error").getString("code"))
        DeveloperTools.set(app, true)
        val library = call("library", "{}")
        assertTrue(library.toString(), library.getBoolean("ok"))
        assertEquals(0, library.getJSONArray("games").length())
        // The command's own refusal comes back under its code, not as a general failure.
        assertEquals("INVALID_REQUEST", call("xodus", "{\"args\":[]}").getJSONObject("error").getString("code"))
    }
}
