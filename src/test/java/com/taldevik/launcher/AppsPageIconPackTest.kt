/*
 * Checks that choosing an icon pack in the apps page header replaces a tile's icon with the pack's
 * drawable. The pack is an installed package answering the theme action. Its Resources are
 * replaced through ShadowPackageManager.resources by PackResources, which resolves two names,
 * serves an appfilter XML mapping the chess component to chess_flat, and draws that drawable as a
 * solid red bitmap. The test opens the page, picks the pack through the appearance menu, and then
 * reads a pixel of the icon from the activity's app list.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager

/** An icon pack chosen in the apps page's header (appearance) gives the grid its icons. */
@RunWith(RobolectricTestRunner::class)
class AppsPageIconPackTest {
    /**
     * Empty rule: the activity comes from ActivityScenario, and the rule only queries and waits on
     * its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()

    /** An icon pack is another app: its resources hold an appfilter naming a red icon for Chess Club. */
    private class PackResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        // Only these two name/type pairs resolve. Any other lookup returns 0, which
        // Resources.getIdentifier uses for "not found".
        override fun getIdentifier(name: String, defType: String, defPackage: String?): Int = when {
            name == "appfilter" && defType == "raw" -> FILTER
            name == "chess_flat" && defType == "drawable" -> ICON
            else -> 0
        }

        // Only FILTER is answered from the string; other ids go to the base resources. The single
        // item maps the chess component to the drawable name chess_flat, which getIdentifier turns
        // into ICON.
        override fun openRawResource(id: Int): InputStream =
            if (id == FILTER) {
                """<resources><item component="ComponentInfo{com.example.chess/com.example.chess.Main}" drawable="chess_flat"/></resources>"""
                    .byteInputStream()
            } else super.openRawResource(id)

        // ICON becomes a 48×48 bitmap filled with red, so the sampled pixel at (24, 24) must read
        // Color.RED if the pack's icon was used.
        override fun getDrawableForDensity(id: Int, density: Int, theme: Resources.Theme?): Drawable? =
            if (id == ICON) BitmapDrawable(this, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
            else super.getDrawableForDensity(id, density, theme)

        // The two ids that getIdentifier hands out and that the overrides of openRawResource and
        // getDrawableForDensity compare against.
        companion object {
            const val FILTER = 0x7f990001
            const val ICON = 0x7f990002
        }
    }

    private fun install(pkg: String, label: String, action: String, category: String? = null) {
        val pm = shadowOf(app.packageManager)
        // The package is installed with an application label as well as an activity, so the pack
        // can be listed by its app name, "Flat icons".
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        // The category is optional. The chess app passes LAUNCHER, while the icon pack passes
        // none, so its filter holds the theme action alone.
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply { category?.let(::addCategory) })
    }

    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    @Test
    fun aPackChosenInTheHeaderGivesTheTileItsIcon() {
        install("com.example.chess", "Chess Club", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)
        install("com.example.icons", "Flat icons", "org.adw.launcher.THEMES")
        // Maps the pack's package name to PackResources, so the shadow package manager returns
        // these resources for that package. This is set before the activity starts.
        ShadowPackageManager.resources["com.example.icons"] = PackResources(app.resources)
        ActivityScenario.launch<FrontEndActivity>(
            Intent(app, FrontEndActivity::class.java).putExtra("taldevik.nav", "android-apps")
        ).use { scenario ->
            compose.waitUntil(20_000) {
                // The grid must show the chess tile before the header menu is used.
                compose.onAllNodesWithTag("tile:com.example.chess/com.example.chess.Main", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The appearance button has no text and is found by its content description; the
            // icon-pack entry inside it is found by text.
            click(compose.onNodeWithContentDescription(app.getString(R.string.apps_appearance)))
            click(compose.onNodeWithText(app.getString(R.string.apps_icon_pack)))
            // The pack list fills in after the click, so the test waits for the pack's label
            // before picking it.
            compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Flat icons")).fetchSemanticsNodes().isNotEmpty() }
            click(compose.onNodeWithText("Flat icons"))
            // The result is read from activity.androidApps rather than the screen. The chess
            // entry's icon must now be the pack's red bitmap.
            scenario.onActivity { activity ->
                val chess = activity.androidApps.single { it.packageName == "com.example.chess" }
                assertEquals(Color.RED, chess.icon!!.getPixel(24, 24))
            }
        }
    }
}
