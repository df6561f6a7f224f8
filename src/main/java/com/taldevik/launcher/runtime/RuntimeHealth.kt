package com.taldevik.launcher.runtime

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Readiness health for a staged runtime: finds library symlinks that do not
 * resolve, so readiness can prove the library chain resolves rather than only
 * that the runtime starts.
 */
object RuntimeHealth {
  /**
   * Longest symlink chain followed by [resolves]; a longer chain, such as a
   * symlink loop, counts as unresolved.
   */
  private const val MAX_HOPS = 16

  /**
   * Symlinks in the runtime's shared-library dirs whose chain does not end at
   * an existing path. Returns the broken entries in display form: bare names
   * for usr/lib, `aarch64-linux-gnu/<name>` for usr/lib/aarch64-linux-gnu.
   */
  fun brokenLibraryLinks(context: Context): List<String> =
    brokenLibraryLinks(LinuxRuntime.rootDir(context))

  /** Variant taking the runtime root directory directly. */
  fun brokenLibraryLinks(root: File): List<String> =
    listOf("usr/lib" to "", "usr/lib/aarch64-linux-gnu" to "aarch64-linux-gnu/")
      .flatMap { (rel, prefix) ->
        val dir = File(root, rel)
        // list() is null when the dir is missing or not a directory; that yields no broken
        // entries.
        dir.list()
          ?.sorted()
          ?.mapNotNull { name ->
            val link = File(dir, name).toPath()
            name.takeIf {
              // Only symlinks are checked; plain files and directories are never reported.
              Files.isSymbolicLink(link) && !resolves(root, link)
            }?.let { prefix + it }
          } ?: emptyList()
      }

  /**
   * Follows the link chain from [link]; true only when it ends at an existing
   * path that is not a symlink. Bounded by [MAX_HOPS] so a symlink loop fails
   * closed. Absolute link targets are resolved under [root], relative ones
   * beside the link.
   */
  private fun resolves(root: File, link: Path): Boolean {
    return try {
      var target = link
      var hops = 0
      while (Files.isSymbolicLink(target)) {
        // With MAX_HOPS = 16, sixteen links may be read; a seventeenth still pointing onward
        // fails.
        if (hops++ >= MAX_HOPS) return false
        val guest = Files.readSymbolicLink(target)
        target =
          if (guest.isAbsolute) {
            // Keep the absolute target under [root] as a child; resolve() would
            // replace the root with `/`. A target already under [root] is used as is.
            if (guest.startsWith(root.absoluteFile.toPath())) guest
            else File(root, guest.toString()).toPath()
          } else {
            // Relative targets resolve beside the link, e.g. lib/libz.so -> libz.so.1 gives
            // lib/libz.so.1.
            target.parent.resolve(guest)
          }
      }
      // Target is no longer a symlink here, so this checks the final file itself.
      Files.exists(target)
    } catch (_: Exception) {
      false // fail closed
    }
  }
}
