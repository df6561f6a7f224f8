package com.taldevik.launcher.session.xr

import androidx.compose.ui.graphics.vector.ImageVector

/** A button in a panel's bottom bar: an icon when given, else its label as text. */
class XrPanelButton(val label: String, val icon: ImageVector? = null, val onClick: () -> Unit)
