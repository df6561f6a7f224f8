package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.storage.StorageState
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.storage.FileStatStandIn

/** The storage page (nav "storage", a storage request): Clear frees the shader cache and says how much. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileStatStandIn::class])
class StoragePageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    private val freedLine = SemanticsMatcher("a freed line") { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }
            ?.any { it.text.endsWith(app.getString(R.string.storage_freed, "").trim()) } == true
    }

    @Test
    fun withAShaderCachePresentClearFreesItAndSaysHowMuch() {
        val steamapps = File(SessionPrefs.steamRoot(app, "arm64"), "steamapps")
        File(steamapps, "common/Spacewar").mkdirs()
        File(steamapps, "appmanifest_480.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"480\"\n\"name\" \"Spacewar\"\n\"StateFlags\" \"4\"\n\"installdir\" \"Spacewar\"\n}\n"
        )
        val cache = File(steamapps, "shadercache/480").apply { mkdirs() }
        File(cache, "steam_pipeline_cache.foz").writeBytes(ByteArray(64 * 1024))
        // The storage report is kept for minutes; a report made before the cache was written is stale.
        StorageState.refresh(app, force = true)
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "storage")
        ).use {
            // Key focus can still fall on the Steam rail item as the page opens, and its focus selects
            // Steam (storage has no rail entry); a storage request opens the page again.
            compose.waitForIdle()
            StorageState.requestOpen()
            val clear = hasText(app.getString(R.string.storage_clear)) and hasClickAction() and isEnabled()
            compose.waitUntil(10_000) { compose.onAllNodes(clear).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(clear).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { compose.onAllNodes(freedLine).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(cache.exists())
        }
    }
}
