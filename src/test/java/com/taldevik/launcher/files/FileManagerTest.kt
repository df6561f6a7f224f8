/*
 * Drives the file manager through the real front end under Robolectric: each test writes files
 * under the emulated external storage root, launches FrontEndActivity, lifts the desktop sheet
 * onto the Files tab and opens the manager, then works it through Compose nodes found by test tag,
 * text or content description. Listing, paste, save, rename and delete finish later than the click
 * that starts them, so after each step that changes a folder or a file the tests wait up to 20 s
 * for a tag to appear or vanish, or for the file on disk to change. Only then do they act again.
 * The scenario returned by openDesktopFiles and openFiles is always used inside use, so the
 * activity is closed even when an assertion fails.
 */
package com.taldevik.launcher.files

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.performTextInput

/** The file manager as the desktop page's Files tab opens it. */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    /**
     * The empty rule launches nothing itself; each test starts its own activity through
     * ActivityScenario, and the rule only finds and drives the nodes on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /** Starts the front end on the desktop page and lifts its sheet onto the Files tab. */
    private fun openDesktopFiles(): ActivityScenario<FrontEndActivity> {
        // Returned to the caller, who owns it and must close it.
        val scenario = ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java),
        )
        // The Files tab belongs to the desktop page's sheet, so the page is chosen before the
        // sheet is lifted.
        compose.onNodeWithTag("rail-desktop").performClick()
        liftFilesTab()
        return scenario
    }

    private fun liftFilesTab() {
        val settings = app.getString(R.string.drawer_page_settings)
        // The handle has no tag or text of its own, so it is matched by the label on its click
        // action, which equals the settings-page string; onNode fails if no node or more than one
        // node carries that label.
        compose.onNode(SemanticsMatcher("the sheet's handle") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == settings
        }).performClick()
        // With the sheet up, the Files tab is picked by its visible title.
        compose.onNodeWithText(app.getString(R.string.mode_tab_files)).performClick()
    }

    @Test
    fun opensFromTheDesktopEntersAFolderGoesBackAndCopiesAndMoves() {
        // The emulated external storage folder, which the manager opens on, as the path assertion
        // below checks.
        val root = Environment.getExternalStorageDirectory()
        val games = File(root, "games").apply { mkdirs() }
        File(games, "notes.txt").writeText("hi")
        val notes = File(root, "notes.txt").apply { writeText("top") }
        openDesktopFiles().use { scenario ->
            compose.onNodeWithText(app.getString(R.string.store_open)).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithTag("fm-path").assertTextEquals(root.absolutePath)
            // Text given no colour takes the front end's content colour, not Compose's black on the dark page.
            val layout = mutableListOf<TextLayoutResult>()
            // Running the semantics action fills the list with the path text's layout, so its
            // resolved style colour can be read.
            compose.onNodeWithTag("fm-path").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            assertNotEquals(Color.Black, layout[0].layoutInput.style.color)
            // Folders are listed off the main thread, and a step taken while one is still being
            // listed is refused: each step waits for its folder's listing.
            compose.waitUntil(20_000) { hasEntry("games") }
            // Only taken once the root listing holds "games", since a step during a listing is
            // refused.
            compose.onNodeWithTag("fm-entry:games").performClick()
            compose.onNodeWithTag("fm-path").assertTextEquals(games.absolutePath)
            // The root listing has left once "games" is gone, because the games folder holds no
            // entry of that name; only then can its notes.txt row be checked.
            compose.waitUntil(20_000) { !hasEntry("games") }
            compose.onNodeWithTag("fm-entry:notes.txt").assertExists()
            // Back inside a subfolder goes up one level instead of closing the manager.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("fm-path").assertTextEquals(root.absolutePath)
            // A copy pasted beside its source asks; keeping both gives the copy a new name.
            compose.waitUntil(20_000) { hasEntry("games") }
            // The root's notes.txt, holding "top", is the one copied; the copy is pasted into the
            // same folder, which raises the name conflict.
            compose.onNodeWithTag("fm-entry:notes.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_copy)).performClick()
            compose.onNodeWithTag("fm-paste").performClick()
            compose.onNodeWithText(app.getString(R.string.fm_conflict_keep_both)).performClick()
            compose.mainClock.advanceTimeBy(100) // the paste looks at the answer every 50 ms
            // Keeping both adds " (1)" before the extension, so notes.txt becomes "notes (1).txt",
            // with the source's text "top".
            compose.waitUntil(20_000) { File(root, "notes (1).txt").exists() }
            assertEquals("top", File(root, "notes (1).txt").readText())
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("fm-entry:notes (1).txt").fetchSemanticsNodes().isNotEmpty() }
            // A move onto a name the folder already holds asks before it replaces it.
            compose.onNodeWithTag("fm-entry:notes.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_cut)).performClick()
            // The cut is still held while the games folder is entered, so the paste below lands
            // there, where notes.txt already exists.
            compose.onNodeWithTag("fm-entry:games").performClick()
            compose.waitUntil(20_000) { !hasEntry("games") }
            compose.onNodeWithTag("fm-paste").performClick()
            compose.onNodeWithText(app.getString(R.string.fm_conflict_title, "notes.txt")).assertExists()
            // Nothing has been replaced while the dialog waits: the games copy still reads "hi".
            assertEquals("hi", File(games, "notes.txt").readText())
            compose.onNodeWithText(app.getString(R.string.fm_conflict_overwrite)).performClick()
            compose.mainClock.advanceTimeBy(100) // the paste looks at the answer every 50 ms
            // The move is complete once the root's notes.txt is gone, and the games copy now holds
            // "top".
            compose.waitUntil(20_000) { !notes.exists() }
            assertEquals("top", File(games, "notes.txt").readText())
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("fm-path").assertTextEquals(root.absolutePath)
            // Back at the top leaves the file manager for the desktop page.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("file-manager").assertDoesNotExist()
        }
    }

    @Test
    fun editsATextFileAndOpensABinaryFileReadOnly() {
        val root = Environment.getExternalStorageDirectory()
        val notes = File(root, "notes.txt").apply { writeText("old") }
        // Unlike notes.txt, this file holds zero bytes among its content; the test expects it to
        // open with the binary notice and with saving disabled.
        File(root, "blob.bin").writeBytes(byteArrayOf(1, 0, 2, 0, 3))
        openDesktopFiles().use { scenario ->
            compose.onNodeWithText(app.getString(R.string.store_open)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { hasEntry("notes.txt") }
            compose.onNodeWithTag("fm-entry:notes.txt").performClick()
            // The editor is the only node that accepts set-text, so it is found that way once the
            // file's text has loaded.
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextReplacement("new text")
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_save)).performClick()
            compose.waitUntil(20_000) { notes.readText() == "new text" }
            // Closing the editor returns to the root listing, where blob.bin's row is tapped.
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_close)).performClick()
            compose.onNodeWithTag("fm-entry:blob.bin").performClick()
            compose.waitUntil(20_000) {
                // Matches a node whose whole text is the binary notice, not one that merely
                // contains it.
                compose.onAllNodes(SemanticsMatcher.expectValue(
                    androidx.compose.ui.semantics.SemanticsProperties.Text,
                    listOf(androidx.compose.ui.text.AnnotatedString(app.getString(R.string.fm_edit_binary))),
                )).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_save)).assertIsNotEnabled()
        }
    }

    @Test
    fun romsFolderChoosePicksAFolderAndTheRowShowsIt() {
        // The folder on disk is "roms"; it is the one picked below.
        val games = File(Environment.getExternalStorageDirectory(), "roms").apply { mkdirs() }
        openDesktopFiles().use {
            // The setup button opens a dialog whose choose action opens the manager in folder-pick
            // mode, with the fm-pick-dir button.
            compose.onNodeWithText(app.getString(R.string.setup_choose)).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText(app.getString(R.string.roms_choose)).performClick()
            compose.waitUntil(20_000) { hasEntry("roms") }
            compose.onNodeWithTag("fm-entry:roms").performClick()
            compose.onNodeWithTag("fm-path").assertTextEquals(games.absolutePath)
            compose.onNodeWithTag("fm-pick-dir").performClick()
            // The pick is stored in SessionPrefs.romsDir as the folder's path.
            assertEquals(games.path, com.taldevik.launcher.session.SessionPrefs.romsDir(app))
            // Back on the desktop page the sheet is down again; its Files tab shows the pick.
            liftFilesTab()
            compose.onNodeWithTag("desktop-roms-dir").assertTextEquals(games.path)
            // The dialog shows the folder and clears it.
            compose.onNodeWithText(app.getString(R.string.setup_choose)).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText(app.getString(R.string.action_clear)).performClick()
            assertEquals("", com.taldevik.launcher.session.SessionPrefs.romsDir(app))
        }
    }

    /**
     * Opens the manager itself through the store_open entry on the Files tab.
     */
    private fun openFiles() =
        openDesktopFiles().also {
            compose.onNodeWithText(app.getString(R.string.store_open)).performSemanticsAction(SemanticsActions.OnClick)
        }

    /**
     * onAllNodesWithTag can match zero nodes without failing, unlike onNodeWithTag, so this check
     * can sit inside waitUntil.
     */
    private fun hasEntry(name: String) = compose.onAllNodesWithTag("fm-entry:$name").fetchSemanticsNodes().isNotEmpty()

    /**
     * The count is both the plural quantity and the format argument; for 2 the plural form for two
     * is picked and "2" is filled in.
     */
    private fun deleteTitle(count: Int) = app.resources.getQuantityString(R.plurals.fm_delete_items_title, count, count)

    @Test
    fun deletesAfterTheConfirmRenamesMakesAFolderAndGoesUpThroughTheParentRow() {
        val root = Environment.getExternalStorageDirectory()
        val a = File(root, "a.txt").apply { writeText("a") }
        val b = File(root, "b.txt").apply { writeText("b") }
        openFiles().use {
            // Delete asks first; cancelling keeps the file.
            compose.waitUntil(20_000) { hasEntry("a.txt") }
            compose.onNodeWithTag("fm-entry:a.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_delete)).performClick()
            compose.onNodeWithText(deleteTitle(1)).assertExists()
            // Cancelling leaves a.txt on disk, checked at once because no deletion was started.
            compose.onNodeWithText(app.getString(R.string.common_cancel)).performClick()
            assertTrue(a.exists())
            compose.onNodeWithTag("fm-entry:a.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_delete)).performClick()
            // Confirm is found by tag, since its text is not fixed by the test.
            compose.onNodeWithTag("fm-delete-confirm").performClick()
            compose.waitUntil(20_000) { !a.exists() && !hasEntry("a.txt") }
            // Rename.
            compose.onNodeWithTag("fm-entry:b.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_rename)).performClick()
            // The rename dialog's name field is the only set-text node on screen, so its text is
            // replaced directly.
            compose.onNode(hasSetTextAction()).performTextReplacement("c.txt")
            compose.onNodeWithTag("fm-name-confirm").performClick()
            compose.waitUntil(20_000) { hasEntry("c.txt") }
            assertEquals("b", File(root, "c.txt").readText())
            assertTrue(!b.exists())
            // New folder, entered, then left through the ".." row.
            compose.onNodeWithTag("fm-new-folder").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("saves")
            compose.onNodeWithTag("fm-name-confirm").performClick()
            compose.waitUntil(20_000) { hasEntry("saves") }
            assertTrue(File(root, "saves").isDirectory)
            compose.onNodeWithTag("fm-entry:saves").performClick()
            compose.onNodeWithTag("fm-path").assertTextEquals(File(root, "saves").absolutePath)
            compose.waitUntil(20_000) { !hasEntry("saves") }
            // The ".." row goes up one folder, like back does.
            compose.onNodeWithTag("fm-parent").performClick()
            // The folder above is listed again.
            compose.waitUntil(20_000) { hasEntry("saves") }
            compose.onNodeWithTag("fm-path").assertTextEquals(root.absolutePath)
            // At the top of the drive the row leaves the file manager.
            compose.onNodeWithTag("fm-parent").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithTag("file-manager").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun selectsSeveralEntriesAndDeletesThemTogether() {
        val root = Environment.getExternalStorageDirectory()
        val x = File(root, "x.txt").apply { writeText("x") }
        val y = File(root, "y.txt").apply { writeText("y") }
        val z = File(root, "z.txt").apply { writeText("z") }
        openFiles().use {
            compose.waitUntil(20_000) { hasEntry("x.txt") }
            compose.onNodeWithTag("fm-entry:x.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            // Select is chosen from x.txt's long-press menu, which starts selection with x.txt
            // already selected.
            compose.onNodeWithText(app.getString(R.string.fm_select)).performClick()
            // While selecting, a tap selects instead of opening.
            compose.onNodeWithTag("fm-entry:y.txt").performClick()
            compose.onNodeWithTag("fm-delete-selected").performSemanticsAction(SemanticsActions.OnClick)
            // The dialog counts both x.txt and y.txt; z.txt was never selected and stays on disk.
            compose.onNodeWithText(deleteTitle(2)).assertExists()
            compose.onNodeWithTag("fm-delete-confirm").performClick()
            compose.waitUntil(20_000) { !x.exists() && !y.exists() && !hasEntry("x.txt") && !hasEntry("y.txt") }
            assertTrue(z.exists())
            // With the selection deleted, selection mode ends and its delete button goes away.
            compose.onNodeWithTag("fm-delete-selected").assertDoesNotExist()
        }
    }

    @Test
    fun theDeleteDialogsTitleShowsTheCount() {
        File(Environment.getExternalStorageDirectory(), "a.txt").writeText("a")
        openFiles().use {
            compose.waitUntil(20_000) { hasEntry("a.txt") }
            compose.onNodeWithTag("fm-entry:a.txt").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText(app.getString(R.string.fm_delete)).performClick()
            // The title is checked for the count itself, "1".
            compose.onNodeWithText(deleteTitle(1)).assertTextContains("1", substring = true)
        }
    }

    @Test
    fun savingAnEditKeepsTheFilesTabs() {
        // A makefile-like text with a tab and newlines, which the save must keep as they are.
        val build = File(Environment.getExternalStorageDirectory(), "build.txt").apply { writeText("all:\n\tmake game\n") }
        openFiles().use {
            compose.waitUntil(20_000) { hasEntry("build.txt") }
            compose.onNodeWithTag("fm-entry:build.txt").performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // Text input goes in at the cursor, so the test does not rely on where "# " lands.
            compose.onNode(hasSetTextAction()).performTextInput("# ")
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_save)).performClick()
            compose.waitUntil(20_000) { build.readText().contains("# ") }
            // Removing the one inserted "# " gives back the original exactly, so the save changed
            // nothing else, including the tab and the newlines.
            assertEquals("all:\n\tmake game\n", build.readText().replace("# ", ""))
        }
    }
}
