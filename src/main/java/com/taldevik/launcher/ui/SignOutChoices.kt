/*
 * Builds the sign-out step as a composable lambda with a StepOutScope receiver, which draws inside
 * that scope; open and first are used there but are not parameters. Title, note and choice row are
 * laid out in that order, with stepItem slots 1 and 2 placing the note and the row.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

@Suppress("FunctionName")
// The sign-out prompt: title, note and the Stay / Go choices. Stay carries the
// first focus requester; Go folds the prompt and signs the store out.
internal fun SignOutChoices(
    title: String,
    colors: ColorScheme,
    note: String,
    stay: String,
    go: String,
    ctx: Context,
    store: Store
): @Composable StepOutScope.() -> Unit = {
    StepTitle(title)
    Text(
        note,
        color = colors.onSurfaceVariant,
        fontSize = 13.sp,
        modifier = Modifier.stepItem(1).padding(start = 4.dp, bottom = 12.dp)
    )
    Row(
        modifier = Modifier.stepItem(2),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
    ) {
        // Attaching first here means a focus request on it lands on Stay rather than on the
        // destructive Go.
        StepChoice(
            text = stay,
            open = open,
            modifier = Modifier.focusRequester(first),
            onClick = { StoresMotion.fold() }
        )
        // Fold runs before signOut, so the prompt starts closing before the store's state is
        // changed.
        StepChoice(
            text = go,
            destructive = true,
            open = open,
            onClick = { StoresMotion.fold(); StoresState.signOut(ctx, store) }
        )
    }
}
