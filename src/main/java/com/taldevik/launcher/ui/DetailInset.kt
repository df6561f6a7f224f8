/*
 * Holds a horizontal inset and a top inset, both in Dp.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.unit.Dp

class DetailInset(val horizontal: Dp, val top: Dp)
