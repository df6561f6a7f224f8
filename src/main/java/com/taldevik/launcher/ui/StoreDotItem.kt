package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.Store

/**
 * signedIn goes to StoreDot as given; expiry is not checked here.
 */
@Suppress("FunctionName")
// A store's dot as composable content.
internal fun StoreDotItem(store: Store, signedIn: Boolean): @Composable () -> Unit =
    { StoreDot(store, signedIn) }
