package com.taldevik.launcher

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.stores.StoreState
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.ui.PackageRow

/**
 * The desktop's package catalog ([com.taldevik.launcher.ui.FrontEndState.packages]): the emulators'
 * Flatpaks, installed into and removed from the guest one at a time, with the running job's stage.
 */
internal object DesktopPackages {
    val rows: List<PackageRow> = Library.packageIds.map { PackageRow(it, "flatpak") }

    var busyId: String? by mutableStateOf(null)
        private set
    var stage: String? by mutableStateOf(null)
        private set
    var percent by mutableIntStateOf(-1)
        private set

    fun install(context: Context, id: String) = run(context, id) { app, progress -> FlatpakManager.install(app, id, progress) }

    fun remove(context: Context, id: String) = run(context, id) { app, progress -> FlatpakManager.uninstall(app, id, progress) }

    // The guest's installed list is read again after each job, so the emulator's card follows it.
    private fun run(context: Context, id: String, job: (Context, (String, Int) -> Unit) -> String?) {
        if (busyId != null) return
        val app = context.applicationContext
        busyId = id
        Thread({
            val error = job(app) { line, p -> StoresState.post { stage = line; percent = p } }
            StoresState.post {
                busyId = null; stage = null; percent = -1
                if (error != null) Toast.makeText(app, error, Toast.LENGTH_LONG).show()
                StoreState.refresh(app)
            }
        }, "desktop-package").start()
    }
}
