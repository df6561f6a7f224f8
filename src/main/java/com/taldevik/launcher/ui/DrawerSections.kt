package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.ui.Modifier

/** The drawer's section collaborators: a context and [track], which builds the
 *  focus-tracking Modifier for a section key. */
class DrawerSections(val context: Context, val track: (String) -> Modifier)
