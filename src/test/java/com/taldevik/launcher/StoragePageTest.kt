package com.taldevik.launcher

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.storage.StorageState
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.storage.FileStatStandIn

/**
 * The storage page (nav "storage", a storage request): Clear frees the shader cache and says how much;
 * the report's items go one by one, each only after its confirm.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileStatStandIn::class])
class StoragePageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    private val freedLine = SemanticsMatcher("a freed line") { node ->
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }
            ?.any { it.text.endsWith(app.getString(R.string.storage_freed, "").trim()) } == true
    }

    /** Steam's library with Spacewar (480) installed. */
    private fun spacewar(): File {
        val steamapps = File(SessionPrefs.steamRoot(app, "arm64"), "steamapps")
        File(steamapps, "common/Spacewar").mkdirs()
        File(steamapps, "appmanifest_480.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"480\"\n\"name\" \"Spacewar\"\n\"StateFlags\" \"4\"\n\"installdir\" \"Spacewar\"\n}\n"
        )
        return steamapps
    }

    /** The storage page on a fresh report. */
    private fun openStorage(): ActivityScenario<FrontEndActivity> {
        // The storage report is kept for minutes; a report made before the files were written is stale.
        StorageState.refresh(app, force = true)
        return ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "storage")
        ).also {
            // Key focus can still fall on the Steam rail item as the page opens, and its focus selects
            // Steam (storage has no rail entry); a storage request opens the page again.
            compose.waitForIdle()
            StorageState.requestOpen()
        }
    }

    @Test
    fun withAShaderCachePresentClearFreesItAndSaysHowMuch() {
        val steamapps = spacewar()
        val cache = File(steamapps, "shadercache/480").apply { mkdirs() }
        File(cache, "steam_pipeline_cache.foz").writeBytes(ByteArray(64 * 1024))
        openStorage().use {
            val clear = hasText(app.getString(R.string.storage_clear)) and hasClickAction() and isEnabled()
            compose.waitUntil(10_000) { compose.onAllNodes(clear).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(clear).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { compose.onAllNodes(freedLine).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(cache.exists())
        }
    }

    private fun tap(matcher: SemanticsMatcher) {
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(matcher).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Taps the [label] button beside the (first) row titled [title]: of all such buttons, the nearest to it. */
    private fun tapBeside(title: String, label: String) {
        val button = hasText(label) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { !StorageState.busy && compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        val y = compose.onAllNodesWithText(title).onFirst().fetchSemanticsNode().positionInRoot.y
        val buttons = compose.onAllNodes(button).fetchSemanticsNodes()
        compose.onAllNodes(button)[buttons.indices.minBy { abs(buttons[it].positionInRoot.y - y) }]
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun aGamesPrefixAndALeftoverGoOneByOneOnlyAfterTheirConfirm() {
        val steamapps = spacewar()
        val prefix = File(steamapps, "compatdata/480").apply { File(this, "pfx").mkdirs(); File(this, "pfx/user.reg").writeText("WINE") }
        // A prefix whose game is gone: a leftover, named by its app id.
        val leftover = File(steamapps, "compatdata/12345").apply { File(this, "pfx").mkdirs(); File(this, "pfx/user.reg").writeText("WINE") }
        val remove = app.getString(R.string.storage_remove)
        val reset = app.getString(R.string.storage_reset_prefix)
        val inDialog = hasAnyAncestor(isDialog())
        openStorage().use {
            tapBeside("12345", remove)
            tap(hasText(app.getString(R.string.cancel)) and inDialog)
            assertTrue(leftover.exists() && !StorageState.busy)
            tap(hasText(reset) and hasClickAction() and isEnabled() and !inDialog)
            tap(hasText(reset) and inDialog)
            compose.waitUntil(10_000) { !prefix.exists() }
            assertTrue(leftover.exists())
            tapBeside("12345", remove)
            tap(hasText(remove) and inDialog)
            compose.waitUntil(10_000) { !leftover.exists() }
            assertTrue(File(steamapps, "common/Spacewar").isDirectory)
        }
    }
}
