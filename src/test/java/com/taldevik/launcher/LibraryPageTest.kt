/*
 * Drives the launcher's library page in Robolectric through Compose semantics. Most tests seed
 * files or preferences first, launch FrontEndActivity on the "games" page, then click, type or
 * send keys, and check what is shown, what is saved, or which intent is started. Every helper
 * action waits for Compose to go idle, and anything loaded off the main thread or animating away
 * is polled with await for up to ten seconds. Static objects such as GamesDialogState,
 * LibraryView, StoresMotion and ManageStores keep state across launches, so fresh() and some tests
 * reset them before or after use.
 */
package com.taldevik.launcher

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.AddedSoundtracks
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SteamDownloadMonitor
import com.taldevik.launcher.ui.GamesDialogState
import com.taldevik.launcher.ui.LibraryDisplay
import com.taldevik.launcher.ui.LibraryView
import com.taldevik.launcher.ui.ManageStores
import com.taldevik.launcher.ui.StoresMotion
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.runtime.ReleaseServerStandIn
import stubs.steamgriddb.SteamGridDbStandIn

/** The library page (rail "games"): adding, editing, removing, opening and playing games. */
@RunWith(RobolectricTestRunner::class)
class LibraryPageTest {
    /**
     * Empty rule: it starts no activity itself, so each test launches FrontEndActivity through
     * ActivityScenario and the rule only finds and drives the Compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Before
    fun fresh() {
        // These objects keep their values between tests in the same process; resetting them keeps
        // an editor left open, a picked source chip or a hidden title line from one test out of
        // the next.
        GamesDialogState.editing = null
        LibraryView.source = "all"
        SessionPrefs.setLibraryShowTitle(app, true)
    }

    /**
     * The "taldevik.nav" extra picks the page the front end opens on; waiting for idle before
     * returning lets callers query the first composed frame.
     */
    private fun launch() = ActivityScenario.launch<FrontEndActivity>(
        Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "games")
    ).also { compose.waitForIdle() }

    /**
     * Creates the program every added-game test uses, with its folders, and returns it; the tests
     * then look for the game as "Hollow".
     */
    private fun exe() = File(Environment.getExternalStorageDirectory(), "Stash/Hollow/Hollow.exe")
        .apply { parentFile!!.mkdirs(); writeText("MZ") }

    /**
     * Runs the node's click action directly rather than injecting a touch, then lets Compose
     * settle so the next lookup sees the result.
     */
    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun clickText(id: Int) = click(compose.onNodeWithText(app.getString(id)))
    /**
     * Exact-text match over the merged tree; true if at least one node carries [text].
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls [done] until it holds and fails the test after ten seconds; used wherever the page
     * loads on another thread or animates away.
     */
    private fun await(done: () -> Boolean) = compose.waitUntil(10_000, done)

    /** Opens [name]'s detail from its card, then the settings sheet under its hero. */
    private fun openSheet(name: String) {
        click(compose.onNodeWithText(name))
        click(compose.onNode(ScreenReader.sheetHandle(app)))
    }

    /** Types [text] into the open text dialog and presses Done. */
    private fun enter(text: String) {
        // Matches only the editable node inside the dialog tagged "textEntry", so other text
        // fields on the page are never hit.
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("textEntry")))
        field.performTextReplacement(text)
        // The IME action stands for the keyboard's Done key, which commits the typed value.
        field.performImeAction()
        compose.waitForIdle()
    }

    @Test
    fun anInstalledSteamClientGameIsListedAndPlaysThroughSteam() {
        // Manifests go under the steamapps folder of whichever Steam client architecture is
        // active, the folder the library reads.
        val steamapps = File(SessionPrefs.steamRoot(app, SessionPrefs.activeSteamClientArch(app)), "steamapps")
        File(steamapps, "common/Celeste").mkdirs()
        // Writes a minimal ACF key-value file; both manifests point at the same "Celeste" install
        // folder, so only their appid, name and StateFlags differ.
        fun manifest(id: Int, name: String, state: Int) = File(steamapps, "appmanifest_$id.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"$id\"\n\"name\" \"$name\"\n\"StateFlags\" \"$state\"\n\"installdir\" \"Celeste\"\n}\n"
        )
        manifest(504230, "Celeste", 4)
        // 1026 and 4.inv() clears the 4 bit, which 1026 (1024 + 2) lacks anyway, so this writes
        // 1026: a flag value without the bit Celeste's 4 carries, and the test expects that game
        // not to be listed.
        manifest(504231, "Half Downloaded", 1026 and 4.inv())
        launch().use { scenario ->
            assertTrue(!shown("Half Downloaded"))
            click(compose.onNodeWithText("Celeste"))
            click(compose.onNodeWithTag("game-play"))
            // Flushes the main looper so the play handler's startActivity has run before the
            // shadow is asked for it.
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals("steam", started.getStringExtra("mode"))
                assertEquals("steam://rungameid/504230", started.getStringExtra("steamUrl"))
            }
        }
    }

    @Test
    fun aPickedProgramIsAddedWithItsNameAndSteamGridDbArtAndKeptAfterARestart() {
        exe()
        val cover = "cover".toByteArray()
        val sgdb = File(app.cacheDir, "sgdb").apply {
            File(this, "7/grids").mkdirs()
            File(this, "games.tsv").writeText("7\tHollow Knight\t\n")
            File(this, "7/grids/cover.png").writeBytes(cover)
        }
        SteamGridDbStandIn(sgdb, "key").use { server ->
            app.getSharedPreferences("steamgriddb", 0).edit()
                .putString("baseUrl", server.baseUrl).putString("apiKey", "key").commit()
            launch().use {
                // Switching to the added-games source shows its empty state, whose add button
                // opens the file picker.
                click(compose.onNodeWithTag("libchip:added"))
                click(compose.onNodeWithTag("library-add-first"))
                // The picker lists each folder off the main thread: wait for the entry.
                for (step in listOf(app.getString(R.string.games_internal), "Stash", "Hollow", "Hollow.exe")) {
                    await { shown(step) }
                    click(compose.onNodeWithText(step))
                }
                openSheet("Hollow")
                click(compose.onNodeWithTag("game-edit"))
                clickText(R.string.edit_name)
                enter("Hollow Knight")
                await { shown("Hollow Knight") }
                clickText(R.string.art_cover)
                val fromSgdb = app.getString(R.string.art_src_sgdb)
                await { shown(fromSgdb) }
                click(compose.onNodeWithText(fromSgdb))
                // The art chooser closing is the sign that the picked cover has been applied.
                await { compose.onAllNodesWithTag("artChooser").fetchSemanticsNodes().isEmpty() }
            }
        }
        // Cleared so the second launch starts on the library rather than reopening the editor this
        // session left set.
        GamesDialogState.editing = null
        // A second launch over the same files acts as a restart: the name must come back from what
        // was saved.
        launch().use { assertTrue(shown("Hollow Knight")) }
        assertArrayEquals(cover, AddedGames.scan(app).single().art!!.readBytes())
    }

    @Test
    fun theEditorGivesABlankNameBackToTheGameAndRemovesOnTheSecondPress() {
        // Adds the game directly, skipping the picker; the custom name is saved under the game's
        // folder path.
        val folder = AddedGames.addExe(app, exe())!!.folder.path
        SessionPrefs.setAddedGameName(app, folder, "Hollow Knight")
        launch().use {
            openSheet("Hollow Knight")
            click(compose.onNodeWithTag("game-edit"))
            clickText(R.string.edit_name)
            // A whitespace-only name is stored as empty, and the title falls back to the game's
            // own name, "Hollow".
            enter("   ")
            await { !shown("Hollow Knight") }
            assertEquals("", SessionPrefs.addedGameName(app, folder))
            compose.onNodeWithTag("game-title").assertTextEquals("Hollow")
            // Removal takes two presses: the remove row, then its confirmation.
            clickText(R.string.edit_remove)
            clickText(R.string.mode_added_remove_confirm)
            assertTrue(AddedGames.scan(app).isEmpty())
            assertTrue(!shown("Hollow"))
        }
    }

    @Test
    fun theDetailSheetOpensTheGamesComponentSettings() {
        // Fakes a Proton build under the first Steam home of the Linux runtime: a proton script
        // and a dxvk folder inside its wine libraries.
        val proton = File(LinuxRuntime.rootDir(app), "${SteamDownloadMonitor.STEAM_HOMES[0]}/compatibilitytools.d/GE-Proton9-1")
        File(proton, "proton").apply { parentFile!!.mkdirs() }.writeText("#!/bin/sh\n")
        File(proton, "files/lib/wine/dxvk").mkdirs()
        AddedGames.addExe(app, exe())
        ReleaseServerStandIn().use { server ->
            server.addComponent("dxvk-2.4", "dxvk-2.4.tar.gz", ReleaseServerStandIn.tarGz(listOf("x64/d3d11.dll" to "dxvk".toByteArray())))
            ComponentsManager.catalogUrl = server.componentReleases
            // The page also asks for the experimental Protons' release list: through the prefix, at the stand-in.
            app.getSharedPreferences("download-source", 0).edit().putString("source", "custom").putString("prefix", server.base + "/").commit()
            launch().use {
                openSheet("Hollow")
                click(compose.onNodeWithTag("game-components"))
                await { shown("DXVK") }
                click(compose.onNodeWithText("DXVK"))
                click(compose.onNodeWithText(app.getString(R.string.drivers_manual)))
                // The catalog's build, offered for download.
                await { shown(app.getString(R.string.comp_get)) }
            }
        }
    }

    @Test
    fun playQueuesTheGamesProgramForTheSession() {
        // The !! fails the test at once if addExe rejected the program.
        val game = AddedGames.addExe(app, exe())!!
        launch().use { scenario ->
            click(compose.onNodeWithText("Hollow"))
            click(compose.onNodeWithTag("game-play"))
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(SessionActivity::class.java.name, started.component?.className)
                assertEquals("run", started.getStringExtra("mode"))
                assertEquals(game.guestExe, started.getStringExtra("program"))
                // Masking with 0xFFFFFFFF keeps appId's low 32 bits as an unsigned number, so an
                // id of -1 would be expected as "4294967295".
                assertEquals((game.appId and 0xFFFFFFFFL).toString(), started.getStringExtra("gameId"))
            }
        }
    }

    @Test
    fun backOnAGamesDetailBringsTheCardsBack() {
        AddedGames.addExe(app, exe())
        launch().use { scenario ->
            click(compose.onNodeWithText("Hollow"))
            compose.onNodeWithTag("game-play").assertExists()
            // Back goes through the activity's dispatcher, the same path a system back press
            // takes.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The detail leaves once its card's flood has retracted.
            await { compose.onAllNodesWithTag("game-play").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Hollow").assertExists()
        }
    }

    @Test
    fun removingFromTheDetailAsksFirstAndKeepingHandsFocusBackToTheRow() {
        AddedGames.addExe(app, exe())
        // Cleared first so the assertion below proves this detail set it, not an earlier test.
        StoresMotion.heroAt = null
        launch().use {
            openSheet("Hollow")
            // Opened from its card, the detail places the hero the card's flood lands on.
            assertNotNull(StoresMotion.heroAt)
            val row = compose.onNodeWithTag("game-remove")
            // Focus is put on the row before clicking so the test can check that it returns there
            // after Cancel.
            row.performSemanticsAction(SemanticsActions.RequestFocus)
            click(row)
            val title = app.getString(R.string.games_remove_title)
            await { shown(title) }
            clickText(R.string.common_cancel)
            await { !shown(title) }
            row.assertIsFocused()
            // Cancelling removes nothing.
            assertEquals(1, AddedGames.scan(app).size)
            click(row)
            // The second press opens the same confirmation; this time its remove button deletes
            // the game, which scan() then no longer finds.
            await { shown(app.getString(R.string.library_remove)) }
            clickText(R.string.library_remove)
            await { AddedGames.scan(app).isEmpty() }
        }
    }

    @Test
    fun theEditorSaysWhenTheSessionCantReachTheStartInFolder() {
        AddedGames.addExe(app, exe())
        launch().use {
            openSheet("Hollow")
            click(compose.onNodeWithTag("game-edit"))
            clickText(R.string.edit_start_in)
            // A path under /proc is one the test expects the session not to reach, so the editor
            // shows its unreachable warning.
            enter("/proc/nowhere")
            await { shown(app.getString(R.string.games_add_unreachable)) }
        }
    }

    @Test
    fun aHeldShoulderButtonStepsTheSourcesOnce() {
        AddedGames.addExe(app, exe())
        launch().use {
            // Matches any node whose test tag starts with "libchip:"; getOrElseNullable gives null
            // for untagged nodes, so they simply don't match.
            val tag = SemanticsMatcher("source chip") {
                it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith("libchip:") == true
            }
            // "all", then the sources in the order the bumpers step through them.
            val chips = compose.onAllNodes(tag).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("libchip:") }
            val card = compose.onNodeWithText("Hollow")
            // Key input goes to the focused node, so the card is focused first.
            card.performSemanticsAction(SemanticsActions.RequestFocus)
            compose.waitForIdle()
            // Held past the first key repeat.
            card.performKeyInput { keyDown(Key.ButtonR1); advanceEventTime(520); keyUp(Key.ButtonR1) }
            compose.waitForIdle()
            // Expects exactly one step, to chips[1], even though the key was held long enough to
            // repeat.
            assertEquals(chips[1], LibraryView.source)
        }
    }

    @Test
    fun manageStoresOpensItsSheetAndFocusStaysInIt() {
        AddedGames.addExe(app, exe())
        try {
            launch().use {
                click(compose.onNodeWithTag("library-manage-stores"))
                // A focused node inside the sheet; it exists only while focus is within the sheet.
                val inSheet = isFocused() and hasAnyAncestor(hasTestTag("manage-stores-sheet"))
                await { compose.onAllNodes(inSheet).fetchSemanticsNodes().isNotEmpty() }
                // Pressing left from the sheet's focused item must not move focus out of it.
                compose.onNode(inSheet).performKeyInput { pressKey(Key.DirectionLeft) }
                compose.waitForIdle()
                assertTrue(compose.onAllNodes(inSheet).fetchSemanticsNodes().isNotEmpty())
            }
        } finally {
            // ManageStores.open is static; resetting it in finally keeps an open sheet from
            // leaking into later tests even when an assertion fails.
            ManageStores.open = false
        }
    }

    @Test
    fun backClosesTheManageStoresSheet() {
        AddedGames.addExe(app, exe())
        try {
            launch().use { scenario ->
                click(compose.onNodeWithTag("library-manage-stores"))
                // Opening the sheet sets the flag and back must clear it.
                assertTrue(ManageStores.open)
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
                assertTrue(!ManageStores.open)
            }
        } finally {
            ManageStores.open = false
        }
    }

    @Test
    fun openBattleNetQueuesItsProgramForTheSession() {
        // The library is read from the x64 client: the header tags it.
        SessionPrefs.setSteamClientArch(app, "x86_64")
        launch().use { scenario ->
            assertTrue(shown(app.getString(R.string.mode_client_arch_x64)))
            // Switching to the Battle.net source shows its open button.
            click(compose.onNodeWithTag("libchip:battlenet"))
            click(compose.onNodeWithTag("library-battlenet-open"))
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals("run", started.getStringExtra("mode"))
                // Battle.net runs as a program in the session, like an added game, rather than
                // through a Steam URL.
                assertEquals(BattleNet.PROGRAM, started.getStringExtra("program"))
            }
        }
    }

    @Test
    fun theHeadersSortAndViewAreKeptAndShown() {
        AddedGames.addExe(app, exe())
        launch().use {
            click(compose.onNodeWithContentDescription(app.getString(R.string.stores_sort)))
            clickText(R.string.stores_sort_title_desc)
            // The pick is saved straight away, under the key "titleDesc".
            assertEquals("titleDesc", SessionPrefs.storesSort(app))
            // From capsules the button offers the list, then the cards.
            click(compose.onNodeWithContentDescription(app.getString(R.string.stores_view_list)))
            // Each press saves the new view, and the button then offers the next one.
            assertEquals("list", SessionPrefs.storesView(app))
            compose.onNodeWithContentDescription(app.getString(R.string.stores_view_cards)).assertExists()
        }
    }

    @Test
    fun theDisplayPicksReachTheCards() {
        AddedGames.addExe(app, exe())
        launch().use {
            click(compose.onNodeWithContentDescription(app.getString(R.string.library_display)))
            // Picking no cover info turns off the title line the cards draw.
            clickText(R.string.lib_cover_info_none)
            clickText(R.string.lib_tile_large)
            // What the cards draw from: no title line, the next larger scale.
            assertFalse(LibraryDisplay.title)
            assertEquals(3, LibraryDisplay.level)
        }
    }

    @Test
    fun withTheSoundtracksTabHiddenTheAlbumsJoinTheGamesButNotAddedFolders() {
        val steamapps = File(SessionPrefs.steamRoot(app, SessionPrefs.activeSteamClientArch(app)), "steamapps")
        // The soundtrack lives under steamapps/music, and its manifest names that folder as
        // installdir.
        File(steamapps, "music/Celeste OST").mkdirs()
        File(steamapps, "appmanifest_504240.acf").writeText(
            "\"AppState\"\n{\n\"appid\" \"504240\"\n\"name\" \"Celeste Soundtrack\"\n\"StateFlags\" \"4\"\n\"installdir\" \"Celeste OST\"\n}\n"
        )
        val tidepool = File(Environment.getExternalStorageDirectory(), "Music/Tidepool Sessions").apply { mkdirs() }
        File(tidepool, "01 Shore.ogg").writeBytes("OggS".toByteArray())
        // Adds a plain music folder as a soundtrack album; add returns whether it was accepted.
        assertTrue(AddedSoundtracks.add(app, tidepool))
        // Hiding the soundtracks tab is what brings Steam albums onto the games page.
        SessionPrefs.setNavTabHidden(app, setOf("soundtracks"))
        launch().use {
            await { shown("Celeste Soundtrack") }
            // Added folders stay off the games page even with the tab hidden.
            assertFalse(shown("Tidepool Sessions"))
        }
    }

    @Test
    fun backOnAHomeScreensShortcutRequestEndsItCancelled() {
        AddedGames.addExe(app, exe())
        // ACTION_CREATE_SHORTCUT is what a home screen sends to pick a shortcut; setPackage keeps
        // the intent resolving inside this app.
        ActivityScenario.launchActivityForResult<FrontEndActivity>(
            Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.packageName)
        ).use { scenario ->
            compose.waitForIdle()
            // Back must finish the activity, and its result is then cancelled.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
            assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        }
    }

    @Test
    fun aHomeScreensShortcutRequestGetsTheTappedGamesShortcut() {
        AddedGames.addExe(app, exe())
        ActivityScenario.launchActivityForResult<FrontEndActivity>(
            Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.packageName)
        ).use { scenario ->
            compose.waitForIdle()
            // Picked from its detail, the game is answered with its shortcut, not played.
            click(compose.onNodeWithText("Hollow"))
            click(compose.onNodeWithTag("game-play"))
            // RESULT_OK means the activity answered the request with a result instead of starting
            // the game.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
    }
}
