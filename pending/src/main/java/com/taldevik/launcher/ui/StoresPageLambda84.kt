/*
 * Stores fourteen values for a store options field and forwards them to storeOptionsField when
 * called with a Composer and an Int. The field can therefore be supplied as a two-argument
 * function.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer

internal class StoresPageLambda84(
    private val label: String,
    private val key: String,
    private val position: Int,
    private val options: List<*>,
    private val enabled: Boolean,
    private val onChange: Function1<*, *>,
    private val onClick: Function0<*>,
    private val onLongPress: Function1<*, *>,
    private val onFocus: Function1<*, *>,
    private val onDismiss: Function0<*>,
    private val trailing: Function2<*, *, *>,
    private val onRetry: Function1<*, *>,
    private val flags: Int,
    private val count: Int
) : Function2<Any?, Any?, Unit> {

    override fun invoke(p1: Any?, p2: Any?) {
        // The stored values go first and the cast Composer and Int go last. A mismatched argument
        // type fails the cast before storeOptionsField is reached.
        storeOptionsField(
            label,
            key,
            position,
            options,
            enabled,
            onChange,
            onClick,
            onLongPress,
            onFocus,
            onDismiss,
            trailing,
            onRetry,
            flags,
            count,
            p1 as Composer,
            p2 as Int
        )
    }
}
