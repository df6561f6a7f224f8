/*
 * Stores every argument of one liftHeroSheet call so the call can be run again later with a fresh
 * Composer and flags. The invoke method casts its two untyped parameters and forwards all stored
 * values in the same order as the call.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restart lambda of the lift sheet: re-invokes [liftHeroSheet] with the captured arguments. */
class LiftSheetKtExternalSyntheticLambda3(
    val key: String,
    val tabs: List<*>,
    val callback: Function0<*>,
    val secondCallback: Function0<*>,
    val content: Function2<*, *, *>,
    val block: Function3<*, *, *, *>,
    val secondContent: Function2<*, *, *>,
    val thirdContent: Function2<*, *, *>,
    val secondBlock: Function3<*, *, *, *>,
    val thirdBlock: Function3<*, *, *, *>,
    val modifier: Modifier,
    val flag: Boolean,
    val listener: Function1<*, *>,
    val size: Float,
    val secondSize: Float,
    val sheetState: DropSheetState,
    val overlay: Function4<*, *, *, *, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * If composer is not a Composer or flags is not an Int, the casts throw ClassCastException.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // The stored changed, changed1 and defaults values are passed unchanged, and only the last
        // two arguments come from this invocation.
        return liftHeroSheet(key, tabs, callback, secondCallback, content, block, secondContent, thirdContent, secondBlock, thirdBlock, modifier, flag, listener, size, secondSize, sheetState, overlay, changed, changed1, defaults, composer as Composer, flags as Int)
    }
}
