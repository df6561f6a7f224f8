// Stand-in for the kernel's lstat as android.system.Os reports it (Robolectric's own answers no
// blocks and no links for every file, so every size the storage page measures is 0). A Robolectric
// shadow of android.system.Os: a test lists it in @Config(shadows = [FileStatStandIn::class]). It
// reads the host's own stat through Java's unix file attributes; the host does not report blocks
// that way, so st_blocks is the size rounded up to 4 KiB blocks, counted in 512-byte units. The
// other calls Robolectric shadows on Os (sysconf, lseek) keep Robolectric's answers.
package stubs.storage

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowOs

@Implements(Os::class)
class FileStatStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun lstat(path: String): StructStat {
            val a = try {
                Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
            } catch (e: IOException) {
                throw ErrnoException("lstat", OsConstants.ENOENT)
            }
            fun seconds(key: String) = (a[key] as FileTime).toMillis() / 1000
            val size = a["size"] as Long
            return StructStat(
                a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
                a["uid"] as Int, a["gid"] as Int, a["rdev"] as Long, size,
                seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), 4096L, (size + 4095) / 4096 * 8,
            )
        }

        @JvmStatic
        @Implementation
        fun sysconf(name: Int): Long = robolectric("sysconf", arrayOf(Int::class.java), name) as Long

        @JvmStatic
        @Implementation
        fun lseek(fd: FileDescriptor, offset: Long, whence: Int): Long =
            robolectric("lseek", arrayOf(FileDescriptor::class.java, Long::class.java, Int::class.java), fd, offset, whence) as Long

        private fun robolectric(name: String, types: Array<Class<*>>, vararg args: Any): Any? =
            ShadowOs::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }.invoke(null, *args)
    }
}
