package com.taldevik.launcher.files

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.App
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The file manager as the desktop page's Files tab opens it. */
@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /** Starts the front end on the desktop page and lifts its sheet onto the Files tab. */
    private fun openDesktopFiles(): ActivityScenario<FrontEndActivity> {
        val scenario = ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java),
        )
        compose.onNodeWithTag("rail-desktop").performClick()
        val settings = app.getString(R.string.drawer_page_settings)
        compose.onNode(SemanticsMatcher("the sheet's handle") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == settings
        }).performClick()
        compose.onNodeWithText(app.getString(R.string.mode_tab_files)).performClick()
        return scenario
    }

    @Test
    fun editsATextFileAndOpensABinaryFileReadOnly() {
        val root = Environment.getExternalStorageDirectory()
        val notes = File(root, "notes.txt").apply { writeText("old") }
        File(root, "blob.bin").writeBytes(byteArrayOf(1, 0, 2, 0, 3))
        openDesktopFiles().use { scenario ->
            compose.onNodeWithText(app.getString(R.string.store_open)).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithTag("fm-entry:notes.txt").performClick()
            compose.waitUntil(5000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).performTextReplacement("new text")
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_save)).performClick()
            compose.waitUntil(5000) { notes.readText() == "new text" }
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_close)).performClick()
            compose.onNodeWithTag("fm-entry:blob.bin").performClick()
            compose.waitUntil(5000) {
                compose.onAllNodes(SemanticsMatcher.expectValue(
                    androidx.compose.ui.semantics.SemanticsProperties.Text,
                    listOf(androidx.compose.ui.text.AnnotatedString(app.getString(R.string.fm_edit_binary))),
                )).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithContentDescription(app.getString(R.string.fm_edit_save)).assertIsNotEnabled()
        }
    }
}
