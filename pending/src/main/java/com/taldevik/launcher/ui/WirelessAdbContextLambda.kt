/*
 * Packs fifteen captured values into a one-argument function of a Context. This lets the function
 * be passed wherever a Context-to-value function is expected, and it forwards everything to
 * onWirelessAdbContext.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class WirelessAdbContextLambda(
    val context: Context,
    val flag: Boolean,
    val colorScheme: ColorScheme,
    val text: String,
    val step: Int,
    val total: Int,
    val label: String,
    val enabled: Boolean,
    val addressState: State<*>,
    val codeState: State<*>,
    val connectionState: State<*>,
    val requests: Array<TypingRequest?>,
    val stepState: State<*>,
    val busyState: MutableState<*>,
    val messageState: State<*>,
) : Function1<Context, Any?> {
    /**
     * The captured context and the incoming viewContext are both passed on: the captured one goes
     * first and viewContext goes last.
     */
    override fun invoke(
        viewContext: Context
    ): Any? = onWirelessAdbContext(context, flag, colorScheme, text, step, total, label, enabled, addressState, codeState, connectionState, requests, stepState, busyState, messageState, viewContext)
}
