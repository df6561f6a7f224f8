package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * Asks the user whether to import the Steam games listed in [games] now or
 * later. Shown in the same [AppDialog] frame as the other dialogs. "Import" is
 * the primary action and gets focus when the dialog opens.
 */
@Composable
fun SteamImportDialog(
    games: List<String>,
    onAnswer: (importNow: Boolean) -> Unit,
) {
    // The answer is recorded when the user picks and reported once the dialog
    // has closed.
    val importNow = remember { booleanArrayOf(false) }
    // A plain array rather than state, so writing it causes no recomposition. It only needs to be
    // read when the close finishes and the callback fires.
    val shown = rememberShown { onAnswer(importNow[0]) }
    val close: () -> Unit = { shown.targetState = false }

    // Focus the import button as soon as the dialog is up.
    val importFocus = remember { FocusRequester() }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet. A failure just leaves the
        // dialog without initial focus.
        runCatching { importFocus.requestFocus() }
    }

    // Up to three names inline, then a count of the rest.
    val listed = if (games.size <= 3) games.joinToString(", ")
        else stringResource(
            R.string.steam_import_names_more,
            games.take(3).joinToString(", "),
            games.size - 3,
        )

    AppDialog(shown, close, "steamImport", false, width = 520.dp) {
        // Closing from the title row leaves importNow false, so that path is reported as "later".
        DialogTitleRow(stringResource(R.string.steam_import_title), close) { }
        Text(
            text = stringResource(R.string.steam_import_body, listed),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        Row(
            // Buttons sit at the end of the row, "Import" last.
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, androidx.compose.ui.Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryButton(stringResource(R.string.steam_import_later)) {
                // Set explicitly so the last button pressed decides the answer, even if "Import"
                // was pressed first.
                importNow[0] = false
                close()
            }
            PrimaryButton(
                stringResource(R.string.steam_import_now),
                modifier = Modifier.focusRequester(importFocus),
            ) { importNow[0] = true; close() }
        }
    }
}
