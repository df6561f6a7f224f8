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

    /** The widgets kept on the apps page, by id, in the order they were added. */
    var ids by mutableStateOf<List<Int>>(emptyList())
        private set

    /** The widget id, and the request if an app asked for it, waiting for the user's bind permission. */
    private var pending: Pair<Int, LauncherApps.PinItemRequest?>? = null

    private const val PREFS = "home_launcher"
    private const val KEY = "widgets"

    /** One manager for the whole app, whichever screen binds or shows a widget. */
    private fun manager(context: Context) = AppWidgetManager.getInstance(context.applicationContext)

    fun host(context: Context) = AppWidgetHost(context.applicationContext, HOST_ID)

    fun loadProviders(context: Context) {
        providers = manager(context).installedProviders
            .sortedBy { it.loadLabel(context.packageManager).lowercase() }
    }

    /** Reads the kept widget ids. */
    fun load(context: Context) {
        ids = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
            .split(',').mapNotNull { it.toIntOrNull() }
    }

    private fun save(context: Context, next: List<Int>) {
        ids = next
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, next.joinToString(",")).apply()
    }

    /** Removes a kept widget and gives its id back to Android. */
    fun remove(context: Context, id: Int) {
        host(context).deleteAppWidgetId(id)
        save(context, ids - id)
    }

    /**
     * Binds a widget of [info] picked in the widget picker and keeps it; when Android must first
     * ask the user, [onActivityResult] ends it.
     */
    fun addPicked(activity: Activity, info: AppWidgetProviderInfo) {
        val id = host(activity).allocateAppWidgetId()
        if (manager(activity).bindAppWidgetIdIfAllowed(id, info.provider)) {
            save(activity, ids + id)
            return
        }
        pending = id to null
        activity.startActivityForResult(
            Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider),
            REQUEST_BIND,
        )
    }

    /**
     * Binds the widget [request] asks to pin. True when Android must first ask the user, in which
     * case [onActivityResult] ends it; false when it is done.
     */
    fun addPinned(activity: Activity, request: LauncherApps.PinItemRequest): Boolean {
        val info = request.getAppWidgetProviderInfo(activity) ?: return false
        val id = host(activity).allocateAppWidgetId()
        if (manager(activity).bindAppWidgetIdIfAllowed(id, info.provider)) {
            if (request.accept(Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) })) save(activity, ids + id) else host(activity).deleteAppWidgetId(id)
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
            // A picked widget has no request; one an app asked for is kept once the app's request is accepted.
            if (request?.accept(Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) }) != false) {
                save(activity, ids + id)
            } else {
                host(activity).deleteAppWidgetId(id)
            }
        } else {
            host(activity).deleteAppWidgetId(id)
        }
        return true
    }
}
