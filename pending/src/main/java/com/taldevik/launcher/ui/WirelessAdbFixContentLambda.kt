package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds every argument of wirelessAdbFixContent so it can run as a composable body; invoke
 * forwards them in declared order.
 */
class WirelessAdbFixContentLambda(
    val title: String,
    val onTitleChange: Function1<String, Unit>,
    val hint: String,
    val minLines: Int,
    val maxLines: Int,
    val modifier: Modifier,
    val placeholder: String,
    val enabled: Boolean,
    val onValueChange: Function1<String, Unit>,
    val readOnly: Boolean,
    val onClick: Function0<Unit>,
    val onConfirm: Function0<Unit>,
    val flag: Boolean,
    val flag2: Boolean,
    val size: Int,
    val count: Int,
    val index: Int,
) {
    @Composable
    operator fun invoke(): Any? = wirelessAdbFixContent(title, onTitleChange, hint, minLines, maxLines, modifier, placeholder, enabled, onValueChange, readOnly, onClick, onConfirm, flag, flag2, size, count, index)
}
