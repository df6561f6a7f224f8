/*
 * Backs the Decky tab. Long actions run on plain threads and report back through a main-looper
 * handler that updates the Compose state. work is the shared path: it shows a stage label, passes
 * the job a callback that posts new labels and percents, and turns a thrown exception into a
 * message. A job returns null on success or an error string. Afterwards it clears the stage, bumps
 * changes and shows any error. check and refreshStore bypass work and set their own flags.
 */
package com.taldevik.launcher

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.runtime.DeckyManager
import com.taldevik.launcher.runtime.DeckyStore
import java.io.File

/**
 * The Decky tab's state and actions: the loader's release check, install, removal, switch and
 * channel ([DeckyManager]), and the plugin store ([DeckyStore]). Work runs off the main thread as a
 * stage whose label and percent the tab shows; a failure is shown as a message.
 */
internal class FrontEndDecky(private val activity: FrontEndActivity) {
    private val handler = Handler(Looper.getMainLooper())
    var checking by mutableStateOf(false)
        private set
    /**
     * Holds null until a check returns a release; a failed check also sets it back to null.
     */
    var latest by mutableStateOf<DeckyManager.Release?>(null)
        private set
    var stage by mutableStateOf<String?>(null)
        private set
    /**
     * A value of -1 means the current stage has no percent.
     */
    var percent by mutableIntStateOf(-1)
        private set
    /**
     * Holds null before the first fetch and after a failed one, and storeFailed tells these two
     * apart.
     */
    var store by mutableStateOf<List<DeckyStore.Plugin>?>(null)
        private set
    var storeFailed by mutableStateOf(false)
        private set
    /** Moves when the loader, its plugins or its settings changed on disk. */
    var changes by mutableIntStateOf(0)
        private set

    /** Reads the newest release of the chosen channel. */
    fun check() {
        checking = true
        Thread {
            val release = DeckyManager.latestRelease(DeckyManager.branch(activity))
            handler.post {
                latest = release
                checking = false
                // A null release means the channel could not be read, so a toast reports it.
                if (release == null) Toast.makeText(activity, R.string.decky_channel_failed, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * The job gets a progress callback it may call from the worker thread; each call posts the new
     * label and percent.
     */
    private fun work(label: String, job: ((String, Int) -> Unit) -> String?) {
        stage = label
        percent = -1
        Thread {
            val error = runCatching { job { text, p -> handler.post { stage = text; percent = p } } }
                .getOrElse { it.message ?: it.javaClass.simpleName }
            handler.post {
                stage = null
                percent = -1
                // changes moves after every job, whether it succeeded or failed, so watchers read
                // the disk state again.
                changes++
                error?.let { Toast.makeText(activity, it, Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    fun install(release: DeckyManager.Release?) {
        // An explicit release wins over the last checked one; with neither, nothing runs.
        val chosen = release ?: latest ?: return
        work(activity.getString(R.string.deckymgr_downloading_binary)) { DeckyManager.install(activity, chosen, it) }
    }

    fun uninstall() = work(activity.getString(R.string.common_working)) { DeckyManager.uninstall(activity) }

    fun enable(on: Boolean) {
        DeckyManager.setEnabled(activity, on)
        // This runs at once on the caller's thread, with no stage shown.
        changes++
    }

    fun branch(branch: Int) {
        // After switching channel, check reads the newest release of the new one.
        DeckyManager.setBranch(activity, branch)
        changes++
        check()
    }

    fun refreshStore() {
        // The old listing stays visible until the new fetch returns.
        storeFailed = false
        Thread {
            val listing = DeckyStore.fetch()
            handler.post {
                store = listing
                storeFailed = listing == null
            }
        }.start()
    }

    fun installPlugin(plugin: DeckyStore.Plugin) {
        // A plugin with no latest version cannot be installed and is skipped.
        val version = plugin.latest ?: return
        work(activity.getString(R.string.decky_store_downloading, plugin.name)) { DeckyStore.install(activity, plugin, version, it) }
    }

    fun remove(plugin: DeckyStore.Installed) = work(activity.getString(R.string.common_working)) { DeckyStore.remove(activity, plugin) }

    /** Installs the plugin zip picked in the system picker. */
    fun installZip(uri: Uri?) {
        if (uri == null) return
        work(activity.getString(R.string.deckymgr_extracting_zip)) { progress ->
            val zip = File(activity.cacheDir, "decky-zip/plugin.zip").apply { parentFile!!.mkdirs() }
            try {
                activity.contentResolver.openInputStream(uri)!!.use { input -> zip.outputStream().use { input.copyTo(it) } }
                DeckyManager.installPluginZip(activity, zip, progress)
            } finally {
                zip.delete()
            }
        }
    }
}

/** The action that opens the picker for a Decky plugin zip. */
@Composable
internal fun FrontEndActivity.rememberDeckyZipPicker(decky: FrontEndDecky): () -> Unit {
    // A cancelled pick gives a null uri, which installZip ignores.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { decky.installZip(it) }
    return { picker.launch(arrayOf("application/zip")) }
}
