package com.taldevik.launcher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The home screen's widgets: the providers Android has, and the widgets apps ask to pin. */
object HomeWidgets {
    private const val HOST_ID = 0x7a1d
    private const val REQUEST_BIND = 0x7a1e

    /** The installed widget providers, as [loadProviders] last read them. */
    var providers by mutableStateOf<List<AppWidgetProviderInfo>>(emptyList())
        private set

    /** The widget id and request waiting for the user's bind permission. */
    private var pending: Pair<Int, LauncherApps.PinItemRequest>? = null

    fun loadProviders(context: Context) {
        providers = AppWidgetManager.getInstance(context).installedProviders
            .sortedBy { it.loadLabel(context.packageManager).lowercase() }
    }

    /**
     * Binds the widget [request] asks to pin. True when Android must first ask the user, in which
     * case [onActivityResult] ends it; false when it is done.
     */
    fun addPinned(activity: Activity, request: LauncherApps.PinItemRequest): Boolean {
        val info = request.getAppWidgetProviderInfo(activity) ?: return false
        val id = AppWidgetHost(activity, HOST_ID).allocateAppWidgetId()
        if (AppWidgetManager.getInstance(activity).bindAppWidgetIdIfAllowed(id, info.provider)) {
            request.accept(Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) })
            return false
        }
        pending = id to request
        activity.startActivityForResult(
            Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider),
            REQUEST_BIND,
        )
        return true
    }

    /** Ends a bind that [addPinned] started; false for results that aren't its. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int): Boolean {
        if (requestCode != REQUEST_BIND) return false
        val (id, request) = pending ?: return true
        pending = null
        if (resultCode == Activity.RESULT_OK) {
            request.accept(Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) })
        } else {
            AppWidgetHost(activity, HOST_ID).deleteAppWidgetId(id)
        }
        return true
    }
}
