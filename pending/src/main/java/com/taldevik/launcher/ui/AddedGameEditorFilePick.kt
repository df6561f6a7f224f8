package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda taking the executable [File] picked for the edited game; hands it to
 * [pickAddedGameFile] together with the captured panel state.
 */
class AddedGameEditorFilePick(
    private val scope: CoroutineScope,
    private val fileState: MutableState<String?>,
    private val onDone: () -> Unit,
    private val app: Context,
    private val folder: String,
    private val exeState: MutableState<File?>,
    private val versionState: MutableIntState,
) : (File) -> Unit {
    /**
     * Folder is fixed at construction, so every picked file applies to that same added game. The
     * file itself is passed last.
     */
    override fun invoke(file: File) =
        pickAddedGameFile(scope, fileState, onDone, app, folder, exeState, versionState, file)
}
