package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.UserAppsState

/** The page of a desktop user app (dock key `user:<key>`): its name and Open, which starts its program. */
@Composable
internal fun UserAppPage(key: String, s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
    val app = UserAppsState.items.firstOrNull { it.key == key } ?: return
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(app.name, stringResource(app.kind.label()))
        PrimaryButton(stringResource(R.string.content_open_named, app.name), enabled = !s.busy, onClick = { a.onUserApp(app) })
    }
}
