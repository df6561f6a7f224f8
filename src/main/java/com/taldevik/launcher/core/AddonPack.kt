package com.taldevik.launcher.core

import android.content.Context
import android.util.Log
import com.taldevik.launcher.lab.LabOverlay
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An optional payload kept out of the APK, fetched the first time it's needed and cached
 * under `filesDir/addons`.
 *
 * Every pack is pinned by digest: the bytes are checked before they're trusted and unpacked.
 * Where they come from differs by build:
 *  - a build that carries the pack has it as `assets/packs/<name>.tar.zst`;
 *  - otherwise it is fetched from GitHub Releases.
 * Either way the same pinned digest vouches for the file.
 *
 * Extracted versions live in directories named after their version; older ones are pruned
 * on install.
 */
class AddonPack(
    val name: String,
    private val sha256: String,
    val size: Long,
    private val required: List<String>,
    /**
     * Prefer a complete copy already on the device over the pinned version. Every file that
     * gets installed still has to pass its digest.
     */
    private val reuseDeviceCopy: Boolean = false,
    /**
     * Set when a Lab overlay is active; like [reuseDeviceCopy], accepts a complete copy
     * already on the device.
     */
    private val labBuild: Boolean = LabOverlay.active != null,
    private val bundle: (Context) -> InputStream = { it.assets.open("packs/$name.tar.zst") },
) {
    sealed interface State {
        data object Missing : State
        data class Downloading(val progress: Float) : State
        data object Ready : State
        data object Failed : State
    }

    private val mutableState = MutableStateFlow<State>(State.Missing)
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val lock = Any()

    /**
     * Why the last install attempt failed; [State.Failed] itself carries no detail.
     */
    @Volatile
    var failure: String? = null
        private set

    /**
     * Whether this build pins a pack at all.
     */
    val available: Boolean get() = sha256.isNotEmpty()

    private fun root(context: Context) = File(context.filesDir, "addons/$name")

    /** Where extracted files live, keyed by [version] (the pinned digest, or a reused copy). */
    fun dir(context: Context) = File(root(context), version(context))

    fun file(context: Context, relative: String) = File(dir(context), relative)

    /** Whether extraction published the pack. */
    fun installed(context: Context): Boolean =
        version(context).isNotEmpty() && File(dir(context), COMPLETE).isFile

    /**
     * The directory component: the pinned digest, or a complete copy already on the device
     * when this build may reuse one.
     */
    private fun version(context: Context): String {
        // A Lab overlay and reuseDeviceCopy both prefer a complete copy already on the device.
        // Otherwise the directory is always the pinned digest.
        if (labBuild) return deviceCopy(context) ?: sha256
        if (!reuseDeviceCopy) return sha256
        return deviceCopy(context) ?: sha256
    }

    /** A complete, structurally sane copy already on the device, whatever its digest. */
    private fun deviceCopy(context: Context): String? = (root(context).listFiles() ?: emptyArray())
        .filter { it.isDirectory && runCatching { File(it, COMPLETE).readText().trim() }.getOrNull() == it.name }
        .filter { inner ->
            // COMPLETE is only ever written after every required file was seen. Re-verify here:
            // this path would otherwise hand back any directory someone left under the root.
            required.all { File(inner, it).isFile }
        }
        .maxByOrNull { it.lastModified() }
        ?.name

    /**
     * The current state, reconciled against disk. [State.Downloading] is left alone: repairing it
     * would clobber the progress the worker is publishing.
     */
    fun refresh(context: Context): State = synchronized(lock) {
        val current = mutableState.value
        // Returning early here keeps the worker's progress value from being overwritten with
        // Missing.
        if (current is State.Downloading) return current
        val next = if (installed(context)) State.Ready else {
            // Failed stays until the next ensure, so a pack that is still absent keeps reporting
            // why rather than looking untouched.
            if (current == State.Failed) State.Failed else State.Missing
        }
        mutableState.value = next
        return next
    }

    /**
     * Start installing the pack unless it is installed or already being installed. [onReady]
     * runs once the install succeeds. The worker runs on an app-lifetime scope.
     */
    fun ensure(context: Context, onReady: (Context) -> Unit = {}) {
        val app = context.applicationContext
        // The check and the switch to Downloading share one lock, so concurrent callers launch at
        // most one worker per pack.
        synchronized(lock) {
            if (installed(app)) { mutableState.value = State.Ready; return }
            if (mutableState.value is State.Downloading) return
            mutableState.value = State.Downloading(0f)
            failure = null
        }
        scope.launch {
            // A failed check() inside install throws, and that lands here. It becomes Failed with
            // the exception text in failure, and the finally block in install has already cleaned
            // up.
            val ok = runCatching { install(app) }
                .onFailure {
                    Log.w(TAG, "$name: install failed", it)
                    failure = it.toString()
                }
                .getOrDefault(false)
            // onReady runs only after the state is Ready, on the IO worker and with the
            // application context.
            mutableState.value = if (ok) State.Ready else State.Failed
            if (ok) onReady(app)
        }
    }

    /**
     * Block until the pack is available, starting the download if it isn't. Returns false if the
     * download fails, or if [running] goes false first.
     */
    @JvmOverloads
    fun await(
        context: Context,
        running: () -> Boolean = { true },
        onState: (State) -> Unit = {},
    ): Boolean {
        // Fast path: an installed pack never starts a worker or touches the state.
        if (installed(context)) return true
        ensure(context)
        while (running()) {
            val s = state.value
            onState(s)
            when (s) {
                // Ready is re-checked against disk, so a directory removed meanwhile returns false
                // instead of true.
                State.Ready -> return installed(context)
                State.Failed -> return false
                else -> {}
            }
            // Polls every 250 ms. An interrupt ends the wait but not the worker, which keeps
            // installing.
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                return false
            }
        }
        // running() went false. The worker is not cancelled, so a later call may find the pack
        // installed.
        return false
    }

    private fun install(context: Context): Boolean {
        // An empty digest means this build pins nothing, so there is nothing to fetch or verify.
        if (sha256.isEmpty()) {
            failure = if (reuseDeviceCopy) "this build has no pack and none is installed"
            else "this build has no pack"
            Log.w(TAG, "$name: $failure")
            return false
        }
        val root = root(context).apply { mkdirs() }
        val archive = File(root, "$sha256.tar.zst")
        val attempts = mutableListOf<String>()
        // The bundled asset is tried first, and the network is used only when it is missing or
        // fails the digest.
        var verified = bundled(context, archive)
        if (!verified) {
            val urls = urls()
            if (urls.isEmpty()) {
                failure = attempts.joinToString("; ").ifEmpty { "download failed" }
                return false
            }
            // any() stops at the first URL that downloads and verifies. Each failed attempt
            // deletes the archive, so the next one starts from an empty file.
            verified = urls.any { url ->
                Downloader.downloadFile(url, archive, true, sha256) { p ->
                    mutableState.value = State.Downloading(p.coerceIn(0f, 1f))
                }.also { ok ->
                    if (!ok) {
                        archive.delete()
                        // A failure with no recorded reason adds nothing, and the message then
                        // falls back to "download failed".
                        attempts += Downloader.lastFailure() ?: return@also
                    }
                }
            }
            if (!verified) {
                failure = attempts.joinToString("; ").ifEmpty { "download failed" }
                return false
            }
        }
        // Unpack into a sibling, and only swing it into place once every required file is there.
        val staging = File(root, "$sha256.partial").apply { deleteRecursively() }
        // Whatever happens, neither the staging directory nor the archive outlives this install.
        val installed = try {
            val unpacked = FileInputStream(archive).use { TarZst.extract(it, staging) }
            if (!unpacked) {
                failure = "could not unpack the pack"
                false
            } else {
                for (rel in required) {
                    // A missing required file throws instead of returning false, so the exception
                    // text becomes the failure.
                    check(File(staging, rel).isFile) { "$name pack is incomplete" }
                }
                // The marker goes in before the rename, and its content equals the directory name.
                // deviceCopy accepts a directory only when the two match.
                File(staging, COMPLETE).writeText(sha256)
                // Any existing directory is removed first, because renameTo does not replace a
                // non-empty directory.
                val target = dir(context).apply { deleteRecursively() }
                check(staging.renameTo(target)) { "could not move the $name pack into place" }
                true
            }
        } finally {
            // After a successful rename, staging no longer exists and this is a no-op. After a
            // failure it removes the half-built tree.
            staging.deleteRecursively()
            archive.delete()
        }
        if (!installed) return false
        // Now that the current version is in place, retire any older ones.
        root.listFiles()?.filter { it.name != sha256 }?.forEach { it.deleteRecursively() }
        return true
    }

    /**
     * Copy the build's bundled pack to [archive] and check it against the pinned digest. False
     * leaves the archive absent, so the caller can go to the network.
     */
    @Suppress("TooGenericExceptionCaught")
    internal fun bundled(context: Context, archive: File): Boolean {
        val copied = runCatching {
            bundle(context).use { input -> FileOutputStream(archive).use { input.copyTo(it) } }
        }.isSuccess
        // Hex digests are compared ignoring case, so upper- and lower-case pins both match.
        if (copied && Hashes.sha256(archive).equals(sha256, ignoreCase = true)) return true
        // A missing asset is normal for builds without the pack and is not logged. Only a copied
        // file with the wrong digest is.
        if (copied) Log.w(TAG, "$name: the bundled pack does not match the pinned digest")
        // The archive is deleted on both a failed copy and a mismatch, so no unverified bytes are
        // left under the digest's name.
        archive.delete()
        return false
    }

    /**
     * Where to pull this pack from: the release tag, then the PR-preview tag while the pack is
     * still only a PR. A missing tag simply fails the attempt and moves to the next source.
     */
    private fun urls(): List<String> = listOfNotNull(
        "https://github.com/$REPO/releases/download/$tag/$name.tar.zst",
        // The PR-preview number; zero means this build has none.
        0.takeIf { it > 0 }?.let {
            "https://github.com/$PR_REPO/releases/download/pr-$it/$tag.tar.zst"
        },
    )

    /** The release tag, derived from the pack name and the pinned digest. */
    private val tag get() = "pack-$name-${sha256.take(16)}"

    companion object {
        private const val TAG = "AddonPack"
        private const val REPO = "sample-team/addon-packs"
        private const val PR_REPO = "sample-team/preview-builds"

        /** Written last, after every required file is in place; its value is the pinned digest. */
        const val COMPLETE = ".complete"

        /**
         * SupervisorJob keeps one pack's failed install from cancelling the workers of other packs
         * sharing this scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** The proot runtime and its loader. */
        @JvmField
        val PROOT = AddonPack(
            "proot",
            sha256 = "7800e188363f2b99485e8b9e4f68ea77eb65b088ca66b9e508a3a0938acea394",
            size = 99_536,
            required = listOf("libproot.so", "libproot-loader.so"),
        )

        /** The Wine direct audio DLLs. */
        @JvmField
        val DIRECTAUDIO = AddonPack(
            "directaudio",
            sha256 = "fc3deada9eb56deca7a8f930c193ad9dbcf2a2c0f4fe094edcf905a82550b33f",
            size = 22_583,
            // The pack carries one DLL set per Wine line, each with its own marker.
            required = listOf("linux-wine11/version.txt", "linux-wine11-systhread/version.txt"),
        )

        /** Hand and pose tracking models and their native libraries. */
        val TRACKING = AddonPack(
            "tracking",
            sha256 = "968fcb3ff812c26d7f8421a2584cf42498458004c08c6f28900b09c0f4432415",
            size = 25_576_818,
            required = listOf(
                "hand_landmarker.task", "hand_landmarker_lite.task", "pose_landmarker_lite.task",
                "libopencv_java4.so", "libmediapipe_tasks_jni.so",
            ),
        )

        /** The in-prefix Xbox tools: `xodus-cli` and `xodus-service`. */
        val XBOX = AddonPack(
            "xbox",
            sha256 = "378db30d22587b6b2222d199f623c048e1f886678b4c2189d7c5affc6ea3542a",
            size = 13_018_928,
            required = listOf("version", "xodus-cli", "xodus-service"),
        )

        /** The `comet` launcher. */
        val COMET = AddonPack(
            "comet",
            sha256 = "b81bdbf762dc333564a685e16f531413250069975288601b95f13f700c793dbe",
            size = 4_187_837,
            required = listOf("version", "comet"),
        )

        /** `butler` and its 7-Zip libraries. */
        val BUTLER = AddonPack(
            "butler",
            sha256 = "f09fe478841a79a43267fce9050235c34207020274b8f62afe811dbe7bb725cf",
            size = 7_855_451,
            required = listOf("version", "butler", "7z.so", "libc7zip.so"),
        )

        /** The PowerVR runtime. */
        @JvmField
        val POWERVR = AddonPack(
            "powervr",
            sha256 = "e695d3a8efd5edce13db3236a94bb5181286c6517cbfd60f99eda76d2997033b",
            size = 33_600_870,
            required = listOf("runtime.tzst", "version.txt"),
        )

        /** The Ubisoft Connect launcher stand-in. */
        val UBISOFT = AddonPack(
            "ubisoft",
            sha256 = "6bb7b3ff31d260ff9efd27fbf82cfb95e62de3cb4bf30961aa66fbdec878f79a",
            size = 179_385,
            required = listOf("taldevik-upc.exe"),
        )

        /** The Rockstar Games Launcher stand-ins. */
        val ROCKSTAR = AddonPack(
            "rockstar",
            sha256 = "dc891c56eef248530bece47e6b6cee9cc803585f58aa67edeb4bfdbbcd301d94",
            size = 430_482,
            required = listOf("Launcher32.exe", "Launcher64.exe"),
        )

        /** A `ws2_32.dll` for DiRT. */
        val DIRT = AddonPack(
            "dirt",
            sha256 = "9e75ac1fcd1ce0ee0df950414034e46f59acfea7a0e650ea59b84ad20f682af2",
            size = 4_169,
            required = listOf("ws2_32.dll"),
        )

        /** The Epic Games Launcher stand-in. */
        val EPIC = AddonPack(
            "epic",
            sha256 = "9513efc2914e18390d6b1ac1949a520a13333aef2e8d13be87796d2b4c46aba3",
            size = 145_866,
            required = listOf("EpicGamesLauncher.exe"),
        )
    }
}
