// Part of the stand-in store engines (stubs/servers/stores/*EngineStandIn.kt): their install step.
package stubs.stores

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Copies every file of the build folder [from] into [to], reporting the sizes first and the
 * progress after each file. Returns the files copied, or null when [stop] was set on the way.
 */
internal fun copyBuild(
    from: File,
    to: File,
    stop: AtomicBoolean,
    onSizes: (Long, Long) -> Unit,
    onProgress: (Long, Long, Int, Int) -> Unit,
): List<File>? {
    val files = from.walkTopDown().filter { it.isFile }.toList()
    val total = files.sumOf { it.length() }
    var done = 0L
    onSizes(total, total)
    files.forEachIndexed { i, f ->
        if (stop.get()) return null
        f.copyTo(File(to, f.relativeTo(from).path), overwrite = true)
        done += f.length()
        onProgress(done, total, i + 1, files.size)
    }
    return files
}
