/*
 * Drives the agent page against the CLI that GuestStandIns.installAgent puts in a guest root, kept
 * in root. Each test opens FrontEndActivity on nav "agent", types into "agent-input" and taps
 * "agent-send". It then waits on AgentHost's process-wide state, entries and chat id, on files the
 * CLI writes under root/.claude-standin, or on reply text found in the window's TextViews.
 * Restarts are imitated by resetting in-memory fields through reflection, so the next launch has
 * to read back saved values. AgentHost.forget runs after every test, so no chat or CLI carries
 * into the next.
 */
package com.taldevik.launcher.agent

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.ui.AgentDrawerLayout
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.runtime.GuestStandIns
import stubs.runtime.ReleaseServerStandIn
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled

/**
 * The agent page (taldevik.nav "agent") against the agent CLI stand-in in the guest stand-in:
 * asking, the history, approvals, Stop, the chosen model, the kept draft, attachments and dictation.
 */
@RunWith(RobolectricTestRunner::class)
class AgentPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var root: File

    /**
     * Installs the guest before each test; root is lateinit, so it must be set before any test
     * reads it.
     */
    @Before fun guest() { root = GuestStandIns.installAgent(app) }

    // The host is process-wide: a chat left open by one test is closed, its CLI ended.
    @After fun close() { AgentHost.forget(app) }

    private fun openAgent() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "agent")
    )

    private fun ask(text: String) {
        compose.onNodeWithTag("agent-input").performTextInput(text)
        compose.onNodeWithTag("agent-send").performClick()
    }

    // Work posted to the main thread from other threads runs while the test waits.
    private fun until(ms: Long, condition: () -> Boolean) =
        compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Reads the unmerged tree, so tags on children that Compose merges into a parent still match.
     */
    private fun shows(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Collects every TextView below view, depth first, across nested ViewGroups.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Replies are drawn as markdown in a TextView.
    private fun ActivityScenario<FrontEndActivity>.waitFor(text: String) = until(20_000) {
        var found = false
        // onActivity runs the block on the main thread before returning, so found holds its result
        // when read.
        onActivity { a -> found = textViews(a.window.decorView).any { it.text.contains(text) } }
        found
    }

    private fun menu(label: Int) {
        // Opens the overflow menu by its tag, then picks the item by its label text.
        compose.onNodeWithTag("agent-more").performClick()
        compose.onNodeWithText(app.getString(label)).performClick()
    }

    @Test
    fun askingShowsTheReplyKeepsTheChatAndTheHistoryListsAndDeletes() {
        openAgent().use {
            ask("hello")
            it.waitFor("echo: hello")
            // The first chat's id is captured now because the next step, agent_new, replaces
            // AgentHost.chat.
            val first = AgentHost.chat!!
            // The saved chat is read only once the turn is IDLE, i.e. after it has ended.
            until(20_000) { AgentHost.state == AgentHost.State.IDLE }
            val kept = AgentChats.read(AgentChats.file(app, first)).entries
            assertTrue(kept.any { it is AgentHost.Entry.Asked && it.text == "hello" })
            assertTrue(kept.any { it is AgentHost.Entry.Said && it.text == "echo: hello" })

            menu(R.string.agent_new)
            ask("again")
            it.waitFor("echo: again")
            val second = AgentHost.chat!!
            menu(R.string.agent_history)
            // History rows are tagged "agent-history-" plus the chat id.
            until(20_000) { shows(hasTestTag("agent-history-$first")) }
            compose.onNodeWithTag("agent-history-$second").assertExists()
            // The delete button is matched inside the first row's subtree, so the second row's
            // identical button is not hit.
            compose.onNode(
                hasContentDescription(app.getString(R.string.agent_history_delete)) and
                    hasAnyAncestor(hasTestTag("agent-history-$first"))
            ).performClick()
            until(20_000) { !shows(hasTestTag("agent-history-$first")) }
            // Deleting from history removes that chat's file and leaves the other chat's file in
            // place.
            assertFalse(AgentChats.file(app, first).exists())
            assertTrue(AgentChats.file(app, second).exists())
        }
    }

    @Test
    fun aToolRequestWaitsForApprovalAndStopEndsATurn() {
        openAgent().use {
            // A prompt starting "ask: " is expected to bring up an approval card for the text
            // after it.
            ask("ask: rm x")
            until(20_000) { shows(hasTestTag("agent-approval")) }
            compose.onNodeWithText("rm x").assertExists()
            compose.onNodeWithText(app.getString(R.string.agent_approval_allow)).performClick()
            it.waitFor("echo: rm x")
            // The allow decision must reach the CLI; its answers file records it as JSON with
            // "behavior":"allow".
            assertTrue(File(root, "root/.claude-standin/answers").readText().contains("\"behavior\":\"allow\""))
            until(20_000) { AgentHost.state == AgentHost.State.IDLE }

            // A "slow: " prompt keeps the turn WORKING long enough for Stop to be pressed
            // mid-turn.
            ask("slow: wait")
            until(20_000) { AgentHost.state == AgentHost.State.WORKING }
            compose.onNodeWithTag("agent-stop").performClick()
            until(20_000) { AgentHost.state == AgentHost.State.IDLE }
            val last = AgentHost.entries.last()
            // A stopped turn ends with a Finished entry whose stopped flag is set.
            assertTrue(last is AgentHost.Entry.Finished && last.stopped)
        }
    }

    @Test
    fun theChosenModelIsKeptAfterARestartAndPassedToTheCli() {
        openAgent().use {
            // The first "agent-model" node opens the chooser, then the sonnet item is picked.
            compose.onAllNodesWithTag("agent-model").onFirst().performClick()
            compose.onNodeWithTag("agent-model-sonnet").performClick()
        }
        // A new process starts with no model in memory (the host object outlives the activity here).
        @Suppress("UNCHECKED_CAST")
        (AgentHost::class.java.getDeclaredField("model\$delegate").apply { isAccessible = true }
            .get(AgentHost) as MutableState<String?>).value = null
        assertEquals(null, AgentHost.model)
        openAgent().use {
            // Opening the page again is expected to load the saved choice back into
            // AgentHost.model.
            until(20_000) { AgentHost.model == "sonnet" }
            ask("hello")
            it.waitFor("echo: hello")
        }
        // The last line of the argv file holds the arguments of the most recent CLI start.
        val argv = File(root, "root/.claude-standin/argv").readLines().last()
        assertTrue(argv, argv.contains("--model sonnet"))
        assertEquals("sonnet", AgentHost.model)
    }

    @Test
    fun anUnsentDraftIsKeptAfterARestart() {
        // A new process starts with no draft in memory (the object outlives the activity here).
        val restart = { AgentDraft::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, null) }
        restart()
        openAgent().use { compose.onNodeWithTag("agent-input").performTextInput("unsent words") }
        restart()
        openAgent().use {
            compose.onNodeWithTag("agent-input").assert(hasText("unsent words")).performTextClearance()
        }
    }

    @Test
    fun theDrawersInlineControlsChoiceIsKeptAfterARestart() {
        // A new process starts with the default choice, not yet read (the object outlives the activity here).
        val restart = {
            AgentDrawerLayout::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, false)
            @Suppress("UNCHECKED_CAST")
            (AgentDrawerLayout::class.java.getDeclaredField("inline\$delegate").apply { isAccessible = true }
                .get(null) as MutableState<Boolean>).value = true
        }
        // An installed runtime without the agent's CLI: the page offers the setup, with the switch.
        ReleaseServerStandIn().use { server ->
            LinuxRuntimeInstaller.catalogUrl = server.runtimeCatalog
            // With a runtime installed but the claude binary deleted, the page shows the setup
            // with its switch rather than the chat.
            assertTrue(LinuxRuntimeInstaller.install(app, LinuxRuntimeInstaller.fetchRelease()!!, null))
        }
        File(root, "root/.local/bin/claude").delete()
        restart()
        // The switch is scrolled into view before the tap, which turns it off; after the next
        // restart it must read as off.
        openAgent().use { compose.onNodeWithTag("setting-agent-drawer-inline").performScrollTo().performClick() }
        restart()
        openAgent().use { compose.onNodeWithTag("setting-agent-drawer-inline").assertIsOff() }
    }

    @Test
    fun aPictureFromTheFilePickerReachesTheAgent() {
        // A content URI that serves three bytes when opened.
        val picture = Uri.parse("content://stand.in.pictures/shot.png")
        shadowOf(app.contentResolver).registerInputStream(picture, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // The tray asks whether the app manages all files, which reads the primary external storage.
        ShadowEnvironment.addExternalDir("sdcard")
        openAgent().use {
            compose.onNodeWithTag("agent-attach").performClick()
            compose.onNodeWithTag("agent-attach-files").performClick()
            it.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picture))
            }
            // Waits until the picture is in pending before asking, so the sent prompt carries it.
            until(20_000) { AgentAttachments.pending.isNotEmpty() }
            ask("look")
            // The CLI gets the prompt on stdin; the stand-in's reply echoes it with the file's guest path.
            until(20_000) { AgentHost.entries.any { e -> e is AgentHost.Entry.Said && e.text.contains("shot.png") } }
            // single() also asserts that exactly one file went with the last prompt.
            val path = AgentHost.entries.filterIsInstance<AgentHost.Entry.Asked>().last().files.single()
            val said = AgentHost.entries.filterIsInstance<AgentHost.Entry.Said>().last().text
            assertTrue(said, said.contains(path))
            // host maps the guest path back to a host file, whose bytes must be the three
            // registered ones.
            assertTrue(AgentAttachments.host(app, path).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        }
    }

    @Test
    fun aDictatedTextLandsInTheField() {
        // The permission is granted and a recognition service registered, so the voice button can
        // create a recognizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val speech = ComponentName(app.packageName, "stand.in.Speech")
        shadowOf(app.packageManager).addServiceIfNotPresent(speech)
        shadowOf(app.packageManager).addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        openAgent().use {
            compose.onNodeWithTag("agent-voice").performClick()
            // Results are delivered to the most recently created recognizer, standing for what the
            // user said.
            Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("dictated words")) }
            )
            compose.onNodeWithTag("agent-input").assert(hasText("dictated words")).performTextClearance()
        }
    }

    @Test
    fun aChoiceIsLiveOnTheNewestReplyAndOffOnceSent() {
        openAgent().use {
            ask("hello")
            it.waitFor("echo: hello")
            until(20_000) { AgentHost.state == AgentHost.State.IDLE }
            // A reply with a choices block is added on the main thread; its list items, Red and
            // Blue, become the choice buttons.
            it.onActivity { AgentHost.entries.add(AgentHost.Entry.Said("Pick one:\n```choices\n- Red\n- Blue\n```")) }
            until(20_000) { shows(hasTestTag("agent-choice")) }
            // The first choice is enabled on the newest reply; tapping it sends "Red" and disables
            // it, as the next line checks.
            compose.onAllNodesWithTag("agent-choice").onFirst().assertIsEnabled().performClick()
            compose.onAllNodesWithTag("agent-choice").onFirst().assertIsNotEnabled()
            it.waitFor("echo: Red")
        }
    }
}
