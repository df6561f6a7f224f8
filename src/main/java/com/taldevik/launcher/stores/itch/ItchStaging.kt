package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.StoreInstalls
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The staging folder an update unpacks into before it replaces the installed files. */
object ItchStaging {
    /** Removes [dir] and everything in it. */
    fun delete(dir: File) {
        StoreInstalls.deleteTree(dir)
    }

    /**
     * Moves every file of [from] into the same place under [to], replacing what is there; folders
     * are merged. [from] is left empty.
     */
    fun merge(from: File, to: File) {
        to.mkdirs()
        from.listFiles()?.forEach { child ->
            val target = File(to, child.name)
            if (child.isDirectory && !Files.isSymbolicLink(child.toPath())) {
                if (target.exists() && !target.isDirectory) StoreInstalls.deleteTree(target)
                merge(child, target)
                child.delete()
            } else {
                if (target.isDirectory && !Files.isSymbolicLink(target.toPath())) StoreInstalls.deleteTree(target)
                try {
                    Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: Exception) {
                    Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }
}
