/*
 * Holds the fifteen values a store entry row needs and, when called with a Composer and an Int,
 * passes all of them on to storeEntryRow. The row can then be handed around and run later as an
 * ordinary two-argument function.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class StoresPageLambda64(
    private val title: String,
    private val enabled: Boolean,
    private val selected: Boolean,
    private val subtitle: String,
    private val timestamp: Long,
    private val modifier: Modifier,
    private val content: Function2<*, *, *>,
    private val header: Function2<*, *, *>,
    private val caption: String,
    private val weight: Float,
    private val onClick: Function1<*, *>,
    private val onDismiss: Function0<*>,
    private val flags: Int,
    private val index: Int,
    private val count: Int
) : Function2<Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?) {
        // The two call-time arguments are cast as Composer and Int and go last, after the stored
        // values. An argument of any other type throws ClassCastException here.
        storeEntryRow(
            title,
            enabled,
            selected,
            subtitle,
            timestamp,
            modifier,
            content,
            header,
            caption,
            weight,
            onClick,
            onDismiss,
            flags,
            index,
            count,
            p1 as Composer,
            p2 as Int
        )
    }
}
