/*
 * Maps a grid index to the key of the File there.
 */
package com.taldevik.launcher.files

import java.io.File

private class FileManagerGridKeyFn(private val key: (File) -> Any?, private val items: List<File>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
