package com.taldevik.launcher.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.runtime.LinuxRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.runtime.ReleaseServerStandIn
import java.io.File

/** A DXVK build from the components catalog is downloaded, installed into a Proton and chosen for a game. */
@RunWith(RobolectricTestRunner::class)
class ComponentsManagerStandInTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = ReleaseServerStandIn()

    @After
    fun stop() = server.close()

    @Test
    fun aComponentIsDownloadedInstalledAndChosenForAGame() {
        val proton = File(LinuxRuntime.rootDir(context), "${SteamDownloadMonitor.STEAM_HOMES[0]}/compatibilitytools.d/GE-Proton9-1")
        File(proton, "proton").apply { parentFile!!.mkdirs() }.writeText("#!/bin/sh\n")
        File(proton, "version").writeText("1700000000 GE-Proton9-1\n")
        File(proton, "files/lib/wine/dxvk/x64/d3d11.dll").apply { parentFile!!.mkdirs() }.writeText("proton's own")
        server.addComponent("dxvk-2.4", "dxvk-2.4.tar.gz",
            ReleaseServerStandIn.tarGz(listOf("x64/d3d11.dll" to "dxvk 2.4".toByteArray())))
        // The catalog's address is fixed (GitHub's release list); the app reads a copy fetched within
        // the day from its cache before going online, so the test puts the stand-in's list there.
        File(context.filesDir, "components/catalog.json").apply { parentFile!!.mkdirs() }.writeText(server.releasesJson())

        val item = ComponentsManager.catalog(context, false).items.single()
        assertEquals("dxvk" to "dxvk-2.4", item.comp to item.release)
        val progress = mutableListOf<Int>()
        ComponentsManager.download(context, item) { progress += it }
        assertEquals(100, progress.last())
        assertEquals(1, server.hits["/components/download/dxvk-2.4/dxvk-2.4.tar.gz"])
        assertTrue(ComponentsManager.isStored(context, "dxvk-2.4.tar.gz"))

        val id = ComponentsManager.protons(context).single().id
        assertEquals("swapped", ComponentsManager.swap(context, id, "dxvk-2.4.tar.gz"))
        assertEquals("dxvk 2.4", File(proton, "files/lib/wine/dxvk/x64/d3d11.dll").readText())
        assertEquals("dxvk-2.4.tar.gz", ComponentsManager.activeChoices(context)[id]!!["dxvk"]!!.file)
        assertEquals("dxvk-2.4.tar.gz", ComponentsManager.snapshot(context).protons.single().components["dxvk"]!!.activeFile)

        ComponentsManager.setGameComponent(context, "570", "dxvk", "dxvk-2.4.tar.gz")
        assertEquals(mapOf("dxvk" to "dxvk-2.4.tar.gz"), ComponentsManager.gameComponents(context, "570"))
        assertTrue("dxvk-2.4.tar.gz" in ComponentsManager.selectedPackages(context))
    }
}
