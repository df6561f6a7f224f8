package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCounter(cache: MutableIntState): Int = cache.intValue

private fun readGame(cache: MutableState<AddedGames.Game>): AddedGames.Game = cache.value

private fun readSlotStates(cache: MutableState<List<AddedGameArt.SlotState>>): List<AddedGameArt.SlotState> = cache.value

private fun readFiles(cache: MutableState<List<File>>): List<File> = cache.value

private fun readFlagA(cache: MutableState<Boolean>): Boolean = cache.value

private fun writeFlagA(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }

private fun readFlagB(cache: MutableState<Boolean>): Boolean = cache.value

private fun writeFlagB(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }

private fun readText(cache: MutableState<String>): String = cache.value

private fun readFlagC(cache: MutableState<Boolean>): Boolean = cache.value

private fun writeFlagC(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }

private fun readSlot(cache: MutableState<AddedGameArt.Slot?>): AddedGameArt.Slot? = cache.value

private fun readFlagD(cache: MutableState<Boolean>): Boolean = cache.value

private fun writeFlagD(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }

private fun readFlagE(cache: MutableState<Boolean>): Boolean = cache.value

private fun writeFlagE(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }

private typealias ChangeHolder = MutableIntState

private fun launchChange(scope: CoroutineScope, edit: () -> Unit, holder: ChangeHolder, onChanged: () -> Unit) {
    scope.launch { changeBlock(edit, onChanged, holder) }
}

private fun onNameChanged(edit: ((() -> Unit) -> Unit), context: Context, gameId: String, folderName: String, it: String) {
    edit {
        // Typing the folder name back while no custom name is stored keeps the name unset
        AddedGameEdits.setName(
            context, gameId,
            if (it == folderName && SessionPrefs.addedGameName(context, gameId).isEmpty()) {
                ""
            } else {
                // Any other text is stored as typed, including the folder name when a custom name
                // is already stored.
                it
            },
        )
    }
}

private fun onLaunchOptionsChanged(edit: ((() -> Unit) -> Unit), context: Context, gameId: String, it: String) {
    edit { AddedGameEdits.setLaunchOptions(context, gameId, it) }
}

private fun onFieldEdited(scope: CoroutineScope, bump: () -> Unit, context: Context, gameId: String, game: AddedGames.Game, gameState: MutableState<AddedGames.Game>, counter: ChangeHolder, value: String) {
    scope.launch { editBlock(bump, context, gameId, value, game, gameState, counter) }
}

private fun onExePicked(scope: CoroutineScope, picking: MutableState<Boolean>, bump: () -> Unit, context: Context, gameId: String, exeCache: MutableState<File?>, versionCounter: ChangeHolder, exe: File) {
    // The picking flag is cleared at once, before the exe edit runs, so the picker closes without
    // waiting on the coroutine.
    writeFlagA(picking, false)
    scope.launch { exeBlock(bump, context, gameId, exe, exeCache, versionCounter) }
}

private fun clearSlotThen(tick: () -> Unit, menuFor: MutableState<AddedGameArt.Slot?>) {
    // The menu slot is cleared before tick() runs, so tick already sees no open menu.
    setSlot(menuFor, null)
    tick()
}

private fun incrementThen(tick: () -> Unit, holder: ChangeHolder) {
    // The counter is bumped before tick() runs, so tick already sees the new value.
    setCounter(holder, readCounter(holder) + 1)
    tick()
}

private fun closeFlagThen(tick: () -> Unit, picking: MutableState<Boolean>) {
    // The picking flag is cleared before tick() runs, so tick already sees it closed.
    writeFlagD(picking, false)
    tick()
}

// Maps the game's guest directory back onto the host folder; falls back to the exe's parent directory
private fun hostPath(context: Context, game: AddedGames.Game): String {
    val folder = AddedGames.guestPath(context, game.folder)
    return when {
        // With no guest path for the folder, the exe's parent directory is used, or "" when the
        // exe has no parent.
        folder == null -> game.exe.parentFile?.path.orEmpty()
        // A guest directory equal to the folder's guest path maps straight to the host folder.
        game.guestDir == folder -> game.folder.path
        // Only a match followed by "/" counts, so a sibling like "/x/Foo2" is not taken as inside
        // "/x/Foo". For example, folder "/x/Foo" and guestDir "/x/Foo/bin" give game.folder.path +
        // "/bin".
        game.guestDir.startsWith("$folder/") -> game.folder.path + game.guestDir.removePrefix(folder)
        else -> game.exe.parentFile?.path.orEmpty()
    }
}

@Composable
private fun ValueText(text: String, muted: Boolean = false) {
    Text(
        text = text,
        fontSize = 14.sp,
        color = if (muted) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onBackground
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun RemoveRow(
    destructive: Boolean,
    onActivate: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val source = remember { MutableInteractionSource() }
    // Hover on the shared source drives both the background tint and the border.
    val hot = rememberHot(source)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(shape12)
            .background(
                when {
                    // The destructive tint takes priority, so hovering does not lighten the row
                    // while destructive is set.
                    destructive -> colors.error.copy(alpha = 0.18f)
                    hot -> colors.error.copy(alpha = 0.10f)
                    else -> Color.Transparent
                }
            )
            .glideBorder(
                hot,
                shape12,
                colors.error,
                colors.error.copy(alpha = 0.4f),
            )
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onActivate,
            )
            .controllerConfirm(onConfirm = onActivate)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The label shows the confirm text while destructive is set, and the plain remove text
        // otherwise.
        Text(
            text = stringResource(
                if (destructive) R.string.mode_added_remove_confirm
                else R.string.edit_remove
            ),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.error,
        )
    }
}
