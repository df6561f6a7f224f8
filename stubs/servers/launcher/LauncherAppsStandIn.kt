// Stand-in for the platform's launcher service behind android.content.pm.LauncherApps, as a home
// app meets it: the shortcuts pinned to it and the pin requests apps send it (Robolectric's own
// shadow refuses queries for pinned shortcuts). A Robolectric shadow: a test lists it in
// @Config(shadows = [LauncherAppsStandIn::class]). [request] makes the PinItemRequest Android hands
// PinRequestActivity; accepting a shortcut request pins the shortcut here, and getShortcuts,
// pinShortcuts and startShortcut work on what is pinned and on what apps publish ([published]).
package stubs.launcher

import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LauncherApps::class)
class LauncherAppsStandIn {
    companion object {
        /** The shortcuts pinned to the launcher. */
        val pinned = mutableListOf<ShortcutInfo>()

        /** The shortcuts apps publish themselves (their manifest and dynamic ones). */
        val published = mutableListOf<ShortcutInfo>()

        /** Whether this app is the launcher that may read other apps' shortcuts. */
        var host = true

        private const val FLAG_PINNED = 2

        /**
         * The request Android hands the launcher when an app asks to pin [shortcut] or a widget
         * of [widget]; it is valid until accepted, and accepting a shortcut pins it.
         */
        fun request(shortcut: ShortcutInfo? = null, widget: AppWidgetProviderInfo? = null): LauncherApps.PinItemRequest {
            var valid = true
            val inner = Class.forName("android.content.pm.IPinItemRequest")
            val proxy = Proxy.newProxyInstance(inner.classLoader, arrayOf(inner)) { _, method, args ->
                when (method.name) {
                    "isValid" -> valid
                    "accept" -> valid.also {
                        if (valid && shortcut != null) {
                            ShortcutInfo::class.java.getMethod("addFlags", Int::class.java).invoke(shortcut, FLAG_PINNED)
                            pinned += shortcut
                        }
                        valid = false
                    }
                    "getShortcutInfo" -> shortcut
                    "getAppWidgetProviderInfo" -> widget
                    "getExtras" -> null
                    "hashCode" -> 0
                    "equals" -> false
                    "toString" -> "PinItemRequest"
                    else -> null
                }
            }
            val type = if (shortcut != null) LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
            else LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET
            return LauncherApps.PinItemRequest::class.java
                .getDeclaredConstructor(inner, Int::class.java)
                .apply { isAccessible = true }
                .newInstance(proxy, type)
        }

        private fun field(query: LauncherApps.ShortcutQuery, name: String): Any? =
            LauncherApps.ShortcutQuery::class.java.getDeclaredField(name).apply { isAccessible = true }.get(query)
    }

    @Implementation
    fun hasShortcutHostPermission(): Boolean = host

    /** The pinned and published shortcuts the query asks for, by package and id. */
    @Implementation
    fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo>? {
        if (!host) throw SecurityException("not the default launcher")
        val flags = field(query, "mQueryFlags") as Int
        val own = LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
        val found = (if (flags and LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED != 0) pinned else emptyList()) +
            (if (flags and own != 0) published else emptyList())
        val pkg = field(query, "mPackage") as String?
        val ids = (field(query, "mShortcutIds") as List<*>?)?.map { it.toString() }
        return found.filter { (pkg == null || it.`package` == pkg) && (ids == null || it.id in ids) }
    }

    /** Keeps pinned only [ids] of [packageName]'s shortcuts. */
    @Implementation
    fun pinShortcuts(packageName: String, ids: List<String>, user: UserHandle) {
        pinned.removeAll { it.`package` == packageName && it.id !in ids }
    }

    @Implementation
    fun startShortcut(shortcut: ShortcutInfo, sourceBounds: Rect?, startActivityOptions: Bundle?) {
        val intent = (pinned + published).firstOrNull { it.`package` == shortcut.`package` && it.id == shortcut.id }?.intent
            ?: throw android.content.ActivityNotFoundException(shortcut.id)
        RuntimeEnvironment.getApplication().startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
