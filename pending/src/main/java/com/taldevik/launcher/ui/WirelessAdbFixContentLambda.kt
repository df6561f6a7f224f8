package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of wirelessAdbFixContent so it can run as a composable body; invoke
 * forwards them in declared order, then the Composer and changed bits.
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
) : Function2<Composer, Int, Any?> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ): Any? = wirelessAdbFixContent(title, onTitleChange, hint, minLines, maxLines, modifier, placeholder, enabled, onValueChange, readOnly, onClick, onConfirm, flag, flag2, size, count, index, composer, changed)
}
