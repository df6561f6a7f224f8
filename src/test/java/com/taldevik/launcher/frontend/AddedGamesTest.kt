/*
 * Checks how games added by hand are stored and read back: tests write tiny .exe files under the
 * cache folder, register them with AddedGames and read them through Library.launchableGames or
 * AddedGames.hostPath. The last test round-trips a quoted launch option through SteamLaunchOptions
 * and a minimal localconfig.vdf.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddedGamesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes a two-byte "MZ" file, creating its parent folders first.
     */
    private fun exe(path: String): File =
        File(context.cacheDir, path).apply { parentFile!!.mkdirs(); writeText("MZ") }

    private fun added(): List<Library.SteamGame> = Library.launchableGames(context).filter { it.library == "added" }

    @Test
    fun aPickedExeRunsFromItsGuestPath() {
        // The folder's own top pick would be Hollow.exe; the user picked the launcher.
        exe("games/Hollow/Hollow.exe")
        // The folder two levels above the exe, here "games", is bound under /root/Games by its
        // name, so games/Hollow/launcher.exe reads back as /root/Games/games/Hollow/launcher.exe.
        AddedGames.addExe(context, exe("games/Hollow/launcher.exe"))
        // Read back from the saved files and preferences, as after a restart.
        val listed = added().single()
        assertEquals("/root/Games/games/Hollow/launcher.exe", listed.guestExe)
        assertEquals("/root/Games/games/Hollow", listed.guestDir)
    }

    @Test
    fun gamesFoldersWithTheSameNameBindApartAndMapBack() {
        val a = exe("a/Games/Alpha/Alpha.exe")
        val b = exe("b/Games/Beta/Beta.exe")
        val ga = AddedGames.addExe(context, a)!!
        val gb = AddedGames.addExe(context, b)!!

        assertEquals("/root/Games/Games/Alpha/Alpha.exe", ga.guestExe)
        // Both picks sit under a folder named Games; the second binding gets "-2" so the guest
        // paths differ, and hostPath maps each guest path back to its own host file.
        assertEquals("/root/Games/Games-2/Beta/Beta.exe", gb.guestExe)
        assertNotEquals(ga.appId, gb.appId)
        assertEquals(a.absolutePath, AddedGames.hostPath(context, ga.guestExe).absolutePath)
        assertEquals(b.absolutePath, AddedGames.hostPath(context, gb.guestExe).absolutePath)
    }

    @Test
    fun launchOptionsWithQuotesStayOneValueInSteamsConfig() {
        val steam = File(context.cacheDir, "steam")
        File(steam, "userdata/123/config").apply { mkdirs() }.let { File(it, "localconfig.vdf").writeText("\"UserLocalConfigStore\"\n{\n}\n") }
        val typed = "WINEDLLOVERRIDES=\"dxgi=n,b\" %command%"
        // Written for app 440 into the userdata config; the call reports true once the value is
        // saved.
        assertEquals(true, SteamLaunchOptions.writeSteamAppSetting(steam, 440, "LaunchOptions", "", typed, ""))
        // Read back as Steam keeps it: the quotes escaped, the value whole.
        assertEquals("WINEDLLOVERRIDES=\\\"dxgi=n,b\\\" %command%", SteamLaunchOptions.steamAppSetting(steam, 440, "LaunchOptions", ""))
    }
}
