package com.taldevik.launcher

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import java.io.File

/**
 * The action that opens the system picker for a file of the Components page (a .wcp package, an
 * experimental Proton archive), as Decky's zip picker does: the picked document is copied into the
 * cache under its own name and handed to [job] through [work] (off the main thread), then dropped.
 */
@Composable
internal fun FrontEndActivity.rememberComponentsPicker(work: (String, () -> Unit) -> Unit, job: (File) -> Unit): () -> Unit {
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        work(uri.toString()) {
            val name = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull().let { it ?: uri.lastPathSegment }?.substringAfterLast('/')
                ?.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "picked"
            val file = File(cacheDir, "components-import/$name").apply { parentFile!!.mkdirs() }
            try {
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                job(file)
            } finally {
                file.delete()
            }
        }
    }
    return { picker.launch(arrayOf("*/*")) }
}
