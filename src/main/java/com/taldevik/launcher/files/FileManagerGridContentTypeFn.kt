/*
 * Maps a grid index to the content type of the File there.
 */
package com.taldevik.launcher.files

import java.io.File

private class FileManagerGridContentTypeFn(private val contentType: (File) -> Any?, private val items: List<File>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
