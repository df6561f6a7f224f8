package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Review button for a waiting folder; opens the web UI. */
@Composable
fun WaitingReviewButton(context: Context) {
    // Only opens the web UI; the folder itself is left untouched here.
    SecondaryButton(stringResource(R.string.sync_review), compact = true, onClick = { openWebUi(context) })
}
