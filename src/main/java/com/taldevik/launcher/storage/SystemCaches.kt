package com.taldevik.launcher.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * Where the rootfs and Steam cache files sit. Pure: it takes directories and a clock value, not
 * a context.
 */
object SystemCaches {
  /** Cache files by kind, found in the rootfs and the given Steam roots. */
  fun find(rootfs: File, steamRoots: List<File>, now: Long): Map<SystemCache, List<File>> {
    // Only idle entries: files still being written must stay. Hidden entries such as
    // tmp/.X11-unix are left alone.
    val tmp =
        (File(rootfs, "tmp").listFiles() ?: emptyArray()).filter {
          !it.name.startsWith(".") && idle(it, now)
        }

    // Downloaded `.deb` archives plus everything left in `partial/`.
    val apt =
        File(rootfs, "var/cache/apt/archives").let { archives ->
          (archives.listFiles() ?: emptyArray()).filter { it.isFile && it.name.endsWith(".deb") } +
              (File(archives, "partial").listFiles() ?: emptyArray<File>())
        }

    // Whole directories are listed, not their contents, and only those that exist.
    val steamWeb = steamRoots.map { File(it, "config/htmlcache") }.filter(File::isDirectory)

    // Where Steam puts damaged downloads.
    val steamCorrupt =
        steamRoots.map { File(it, "steamapps/corrupt") }.filter(File::isDirectory)

    // Every kind is always a key, possibly with an empty list.
    return buildMap {
      put(SystemCache.TEMP, tmp)
      put(SystemCache.PACKAGES, apt)
      put(SystemCache.STEAM_WEB, steamWeb)
      put(SystemCache.STEAM_CORRUPT, steamCorrupt)
    }
  }

  /**
   * Git checkouts directly under `/root`, other than `TaldeVik` itself. Not recursive.
   */
  fun checkouts(rootfs: File): List<File> =
      (File(rootfs, "root").listFiles() ?: emptyArray()).filter { dir ->
        dir.isDirectory && dir.name != "TaldeVik" && File(dir, ".git").exists()
      }

  /**
   * The worktree record that a checkout's `.git` file points to through its `gitdir:` line,
   * resolved inside [rootfs]. Null when there is no such file or the path is not an absolute
   * one under `.git/worktrees/` without `..`, or when the record is not a directory.
   */
  fun worktreeRecord(rootfs: File, checkout: File): File? {
    // Only a `.git` file, as in a linked worktree, is followed; a `.git` directory gives null.
    val pointer = File(checkout, ".git").takeIf(File::isFile) ?: return null
    val gitdir =
        runCatching { pointer.readText() }
            .getOrNull()
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("gitdir:") }
            ?.removePrefix("gitdir:")
            ?.trim()
            ?: return null
    // The path comes from a file anyone may have written, so it must stay inside a worktrees
    // directory.
    if (!gitdir.startsWith("/") || !gitdir.contains("/.git/worktrees/") || ".." in gitdir.split('/')) {
      return null
    }
    // For example, "gitdir: /root/x/.git/worktrees/y" resolves to rootfs/root/x/.git/worktrees/y.
    return File(rootfs, gitdir.removePrefix("/")).takeIf(File::isDirectory)
  }

  /**
   * 24 h in milliseconds: 86,400,000.
   */
  const val TEMP_IDLE_MS = 24L * 60 * 60 * 1000

  /**
   * True when every entry under [entry], links not followed, is no special file and was last
   * modified at least [TEMP_IDLE_MS] before [now]. Any error counts as not idle.
   */
  internal fun idle(entry: File, now: Long): Boolean =
      runCatching {
            // The walk includes the entry itself, so one recently modified file keeps a whole
            // directory.
            Files.walk(entry.toPath()).use { walk ->
              walk.allMatch {
                // NOFOLLOW_LINKS reads a link's own time, and sockets, pipes or devices make the
                // entry count as not idle.
                val a = Files.readAttributes(it, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
                !a.isOther && now - a.lastModifiedTime().toMillis() >= TEMP_IDLE_MS
              }
            }
          }
          .getOrDefault(false)
}
