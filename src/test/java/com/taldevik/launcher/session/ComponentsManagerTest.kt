/*
 * Checks two rules of ComponentsManager under Robolectric. A stored package file that a game has
 * picked as its component is not deleted while that pick stands. Dropping queued packages removes
 * only the named files for the Protons the filter accepts, and leaves the other queued swaps in
 * place.
 */
package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ComponentsManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A stored build a game has chosen for itself stays until the game lets it go. */
    @Test
    fun aBuildAGameHasChosenIsKept() {
        // The file is written so deleteUnused has something real on disk to remove; mkdirs creates
        // components/packages first.
        val stored = File(context.filesDir, "components/packages/dxvk-2.4.tar.gz").apply { parentFile!!.mkdirs(); writeText("dxvk") }
        ComponentsManager.setGameComponent(context, "570", "dxvk", stored.name)
        // While game 570 points its dxvk slot at the file, deleteUnused returns false and keeps
        // it. Clearing the pick with null lets the same call delete the file and return true.
        assertFalse(ComponentsManager.deleteUnused(context, stored.name))
        ComponentsManager.setGameComponent(context, "570", "dxvk", null)
        assertTrue(ComponentsManager.deleteUnused(context, stored.name))
        assertFalse(stored.exists())
    }

    /** Handing back followed Protons drops the queued Auto builds only; the user's other queued swaps stay. */
    @Test
    fun droppingQueuedAutoBuildsKeepsTheOtherQueuedSwaps() {
        // Both swaps are made while SessionState.running is set, which the assertions below read
        // back as queued packages. The finally resets the flag so later tests do not see a running
        // session.
        SessionState.running = true
        try {
            ComponentsManager.swap(context, "proton-9", "dxvk-auto-2.5.wcp")
            ComponentsManager.swap(context, "proton-9", "vkd3d-mine-2.12.wcp")
        } finally {
            SessionState.running = false
        }
        // The set names only the Auto build, and the filter accepts only proton-9. The user's own
        // vkd3d swap on the same Proton must survive.
        ComponentsManager.dropQueuedPackages(context, setOf("dxvk-auto-2.5.wcp")) { it == "proton-9" }
        val queued = ComponentsManager.selectedPackages(context)
        assertFalse("dxvk-auto-2.5.wcp" in queued)
        assertTrue("vkd3d-mine-2.12.wcp" in queued)
    }
}
