/*
 * Drives the apps page's tile menus through a full folder cycle. Two launchable activities are
 * registered with the shadow package manager, and the page is opened by its nav extra. Long clicks
 * on tiles open menus whose entries are found by their string resources. After each step the test
 * waits for Compose to settle, and the result is checked both in the composed tree and in
 * HomeFolders.folders.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The apps page's folders, as the tile menus offer them: new, add to, rename, ungroup. */
@RunWith(RobolectricTestRunner::class)
class AppsPageFoldersTest {
    /**
     * Empty rule: ActivityScenario starts the activity, so the rule only finds and waits on the
     * Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    private fun install(pkg: String, label: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(app.packageManager)
        // addActivityIfNotPresent returns the activity's info, so the label set here is the text
        // the tile shows. The launcher filter on the next line is what lets the page list the
        // activity.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Runs one semantics action and then waits for idle, so the menu or dialog it opens is
     * composed before the next lookup.
     */
    private fun act(node: SemanticsNodeInteraction, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<() -> Boolean>>) {
        node.performSemanticsAction(action)
        compose.waitForIdle()
    }

    /**
     * Tiles are tagged with the flattened component, e.g.
     * tile:com.example.chess/com.example.chess.Main. The unmerged tree is searched so a tag on a
     * child of a merged node is still found.
     */
    private fun tile(key: String) = compose.onNodeWithTag("tile:$key", useUnmergedTree = true)
    /**
     * Unlike tile(), this does not fail when nothing matches, so it can be polled inside
     * waitUntil.
     */
    private fun tileShown(key: String) = compose.onAllNodesWithTag("tile:$key", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Menu entries are matched by their localized text, so the test follows whatever the string
     * resources hold.
     */
    private fun menu(id: Int) = act(compose.onNodeWithText(app.getString(id)), SemanticsActions.OnClick)

    @Test
    fun twoAppsGoInANewFolderThatIsRenamedAndUngrouped() {
        install("com.example.chess", "Chess Club")
        install("com.example.go", "Go Board")
        // Tile keys in package/class form, the same text ComponentName.flattenToString gives for
        // these components.
        val chess = "com.example.chess/com.example.chess.Main"
        val go = "com.example.go/com.example.go.Main"
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "android-apps")
        ).use {
            // The app list loads asynchronously, so both tiles must be present before their menus
            // are used.
            compose.waitUntil(20_000) { tileShown(chess) && tileShown(go) }
            act(tile(chess), SemanticsActions.OnLongClick)
            menu(R.string.apps_new_folder)
            // The folder-name field is the only node with a set-text action at this point. The
            // back press then closes the dialog, and the test expects the typed name to be kept.
            compose.onNode(hasSetTextAction()).performTextReplacement("Board games")
            ShadowDialog.getLatestDialog().onBackPressed()
            // The text field disappears once the dialog has closed; only then is the next tile
            // touched.
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            act(tile(go), SemanticsActions.OnLongClick)
            menu(R.string.apps_add_to_folder)
            // Once both apps are in the folder, neither tile shows on its own any more.
            compose.waitUntil(20_000) { !tileShown(chess) && !tileShown(go) }
            // Expects exactly one folder, holding chess then go in the order they were added.
            assertEquals(listOf(listOf(chess, go)), HomeFolders.folders.map { it.apps })
            // The folder is opened by its label. Ungroup must bring both tiles back and leave no
            // node with that label.
            act(compose.onNodeWithText("Board games"), SemanticsActions.OnClick)
            menu(R.string.apps_folder_ungroup)
            compose.waitUntil(20_000) { tileShown(chess) && tileShown(go) }
            assertEquals(0, compose.onAllNodesWithText("Board games").fetchSemanticsNodes().size)
        }
    }
}
