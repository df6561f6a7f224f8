package com.taldevik.launcher

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Process
import androidx.core.graphics.drawable.toBitmap
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.session.SessionState

/** The launcher side of the app: the apps Android reports, launching them, and HOME routing. */
object HomeApp {

    /** An activity that Android lists under MAIN/LAUNCHER; [key] is "package/class". */
    data class LaunchableApp(
        val label: String,
        val key: String,
        val icon: Bitmap?,
        val packageName: String,
        val className: String,
        val installedAt: Long,
        val updatedAt: Long,
        val system: Boolean,
        /** Android files the app under games. */
        val game: Boolean = false,
    )

    /** Keeps the front end's task out of Recents while the user asks for it. */
    fun trackRecents(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity !is FrontEndActivity) return
                val hide = AppUiPrefs.hideHomeFromRecents(activity)
                activity.getSystemService(ActivityManager::class.java)?.appTasks
                    ?.firstOrNull { it.taskInfo.taskId == activity.taskId }
                    ?.setExcludeFromRecents(hide)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun isActiveSteamSession(): Boolean = SessionState.running && SessionState.mode == "steam"

    /** Brings the front end's task forward (the session stays in its PiP window) and hands it
     *  the intent. */
    fun showFrontEnd(activity: Activity, intent: Intent) {
        activity.getSystemService(ActivityManager::class.java)?.appTasks
            ?.firstOrNull { it.taskInfo.baseActivity == intent.component }
            ?.moveToFront()
        activity.startActivity(intent)
    }

    /** The activity Android picks for HOME; its chooser (package "android") when no app is the default. */
    fun defaultHome(context: Context): ResolveInfo? {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
    }

    /** True when this app is the HOME app Android picks. */
    fun isDefault(context: Context): Boolean = defaultHome(context)?.activityInfo?.packageName == context.packageName

    /** The HOME activity is switched on and off as a component (FrontEndActions.onHomeScreen). */
    fun isHomeScreenEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(ComponentName(context, HomeActivity::class.java)) !=
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    fun launchableApps(context: Context): List<LaunchableApp> {
        val pm = context.packageManager
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The chosen icon pack's icon wins; an app it has none for is drawn on the pack's plate.
        val pack = IconPack.active(context)
        val dpi = context.resources.displayMetrics.densityDpi
        val appColors = IconPack.appColors(context)
        return pm.queryIntentActivities(query, 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .map { info ->
                val a = info.activityInfo
                val pkg = runCatching { pm.getPackageInfo(a.packageName, 0) }.getOrNull()
                LaunchableApp(
                    label = info.loadLabel(pm).toString(),
                    key = "${a.packageName}/${a.name}",
                    icon = runCatching {
                        (pack?.icon(ComponentName(a.packageName, a.name), dpi)
                            ?: info.loadIcon(pm).let { own -> pack?.plated(own, 192, dpi, appColors) ?: own }).toBitmap()
                    }.getOrNull(),
                    packageName = a.packageName,
                    className = a.name,
                    installedAt = pkg?.firstInstallTime ?: 0L,
                    updatedAt = pkg?.lastUpdateTime ?: 0L,
                    system = (a.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    game = a.applicationInfo.category == ApplicationInfo.CATEGORY_GAME,
                )
            }
            .sortedBy { it.label.lowercase() }
    }

    /** Starts [app] on [displayId] (the current display when null); throws when Android can't. */
    fun launch(context: Context, app: LaunchableApp, displayId: Int?) {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app.packageName, app.className))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val options = displayId?.let { ActivityOptions.makeBasic().setLaunchDisplayId(it).toBundle() }
        context.startActivity(intent, options)
    }

    /** Only the default launcher may read other apps' shortcuts. */
    fun canUseShortcuts(context: Context): Boolean =
        runCatching { (context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps).hasShortcutHostPermission() }
            .getOrDefault(false)

    fun shortcuts(context: Context, app: LaunchableApp): List<ShortcutInfo> {
        if (!canUseShortcuts(context)) return emptyList()
        val query = LauncherApps.ShortcutQuery()
            .setPackage(app.packageName)
            .setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
            )
        return (context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps)
            .getShortcuts(query, Process.myUserHandle()).orEmpty()
    }

    /** The shortcut's icon, or its app's icon when the shortcut has none. */
    fun shortcutIcon(context: Context, shortcut: ShortcutInfo, size: Int = 96): Bitmap {
        val density = context.resources.displayMetrics.densityDpi
        val drawable = (context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps).getShortcutIconDrawable(shortcut, density)
            ?: context.packageManager.getApplicationIcon(shortcut.`package`)
        return drawable.toBitmap(size, size)
    }
}
