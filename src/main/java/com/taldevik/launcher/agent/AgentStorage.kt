package com.taldevik.launcher.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

// Measures and removes the in-proot install roots in background threads, reading the
// on-disk rootfs straight off the file tree; results are posted back to the main thread.
object AgentStorage {
    // Each removable area = the in-proot absolute paths that make it up.
    enum class Item(val paths: List<String>) {
        CLAUDE_CODE(listOf("/root/.local/share/claude", "/root/.local/bin/claude", "/root/cc")),
        CODEX(listOf("/root/.local/bin/codex", "/root/.local/bin/codex-code-mode-host")),
        OPENCODE(listOf("/root/.opencode")),
        BUILD_TOOLS(listOf("/root/android-sdk", "/root/aapt2", "/root/x86root", "/root/.gradle")),
        SOURCE(listOf("/root/TaldeVik")),
        CACHES(listOf("/root/.cache", "/root/.npm")),
    }

    val sizes = mutableStateMapOf<Item, Long>()
    val removing = mutableStateMapOf<Item, Boolean>()

    private val main = Handler(Looper.getMainLooper())

    fun measure(context: Context) {
        val root = LinuxRuntime.rootDir(context.applicationContext)
        Thread({
            for (item in Item.entries) {
                // In-proot paths are absolute; dropping the leading slash resolves each one inside
                // the rootfs directory. An item's total is the sum over its paths, with missing
                // paths adding 0.
                val total = item.paths.sumOf { p -> size(File(root, p.removePrefix("/")).toPath()) }
                // Posted per item, so the readout fills in item by item, and the Compose state
                // maps are only written on the main thread.
                main.post { sizes[item] = total }
            }
        }, "agent-storage").start()
    }

    fun remove(context: Context, item: Item) {
        val app = context.applicationContext
        val root = LinuxRuntime.rootDir(app)
        // Set before the worker starts, so the item shows as removing right away; it is cleared on
        // the main thread once every path has been tried.
        removing[item] = true
        Thread({
            for (p in item.paths) {
                // A failure stops only this path; the remaining paths are still deleted.
                runCatching { delete(File(root, p.removePrefix("/")).toPath()) }
            }
            main.post {
                removing.remove(item)
                // Refresh the host and setup state, then re-measure the usage readout.
                AgentHost.refresh(app)
                AgentSetup.check(app)
                measure(app)
            }
        }, "agent-storage-remove").start()
    }

    // Total file bytes under [path], 0 if it doesn't exist.
    internal fun size(path: Path): Long {
        // NOFOLLOW_LINKS lets a dangling symlink still count as present.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return 0L
        var bytes = 0L
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Symlinks are not followed, so a link adds its own size, not its target's.
                bytes += attrs.size()
                return FileVisitResult.CONTINUE
            }
            // Unreadable entries are skipped instead of aborting the whole walk.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        return bytes
    }

    // Recursively deletes [path] if it exists, files first, then each directory after its contents.
    internal fun delete(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.deleteIfExists(file)
                return FileVisitResult.CONTINUE
            }
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                // Throws if a child could not be deleted, which ends the walk for this path.
                Files.deleteIfExists(dir)
                return FileVisitResult.CONTINUE
            }
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                runCatching { Files.deleteIfExists(file) }
                return FileVisitResult.CONTINUE
            }
        })
    }
}
