/*
 * Renders a sign-out step inside a caller-supplied StepOutScope as a title, a note and a row of
 * two choices. The note and the row are placed through stepItem with indices 1 and 2. Both choices
 * call StoresMotion.fold(), and only the destructive one then calls StoresState.signOut with the
 * held context and store.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/** The sign-out step: title, advisory note and the stay / sign-out choice. */
class SignOutStepContent(
    private val title: String,
    private val colors: ColorScheme,
    private val note: String,
    private val stay: String,
    private val go: String,
    private val ctx: Context,
    private val store: Store,
) {
    @Composable
    operator fun invoke(stepScope: StepOutScope) {
        with(stepScope) { StepTitle(title) }
        Text(
            note,
            modifier = stepScope.stepItem(Modifier, 1).padding(start = 4.dp, bottom = 12.dp),
            color = colors.onSurfaceVariant, fontSize = 13.sp,
        )
        // The stay / sign-out pair, aligned to the end.
        Row(
            stepScope.stepItem(Modifier, 2),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Attaching stepScope.first here means focus requested through that requester lands on
            // "stay", not on sign-out.
            StepChoice(
                stay, modifier = Modifier.focusRequester(stepScope.first),
                open = stepScope.open,
                onClick = remember { { StoresMotion.fold() } },
            )
            // The remember keys are ctx and store, so the lambda is rebuilt when either changes
            // and signOut never runs with a stale pair. The stay lambda needs no keys because it
            // captures nothing.
            StepChoice(
                go, destructive = true,
                open = stepScope.open,
                onClick = remember(ctx, store) {
                    {
                        // Fold runs first, then signOut, both in the same click.
                        StoresMotion.fold()
                        StoresState.signOut(ctx, store)
                    }
                },
            )
        }
    }
}
