/*
 * Collects the status of the launcher's Steam integration features and builds the settings intents
 * and component changes that turn them on. read assembles a State snapshot from session prefs,
 * WifiDiscovery, the write-settings grant, default-home status, enabled accessibility services,
 * the restricted-settings app op and the Bluetooth permission. Shortcuts are tracked in two
 * places: whether the user picked HomeButtonService in accessibility settings, and whether that
 * component is enabled in the package manager. syncShortcutsListing copies the first onto the
 * second. dismissSuggestion writes the same preference that read turns into suggested.
 */
package com.taldevik.launcher.core

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.input.HomeButtonService
import com.taldevik.launcher.session.SessionPrefs

object SteamIntegration {

    const val ACTION_SETUP = "com.taldevik.launcher.STEAM_INTEGRATION"
    const val EXTRA_FEATURE = "integration_feature"

    enum class Feature { WIFI, BRIGHTNESS, HOME, SHORTCUTS, BLUETOOTH }

    /**
     * Every flag defaults to false except suggested, which defaults to true.
     */
    data class State(
        val wifi: Boolean = false,
        val locationPermission: Boolean = false,
        val locationOn: Boolean = false,
        val locationBlocked: Boolean = false,
        val brightness: Boolean = false,
        val home: Boolean = false,
        val shortcuts: Boolean = false,
        // Android 13+ restricted settings block the app from having its accessibility service enabled.
        val shortcutsRestricted: Boolean = false,
        val shortcutsTried: Boolean = false,
        val suggested: Boolean = true,
        val bluetooth: Boolean = false,
    )

    /** Whether the Shortcuts integration (the home button service) is on. */
    fun shortcutsEnabled(context: Context): Boolean = read(context).shortcuts

    fun read(context: Context): State {
        val wifiOn = SessionPrefs.wifiDiscoveryEnabled(context)
        val permission = WifiDiscovery.permissionGranted(context)
        val location = WifiDiscovery.locationEnabled(context)
        val brightness = Settings.System.canWrite(context)
        val home = HomeApp.isDefault(context)

        // Each enabled service's package and class name is compared against HomeButtonService. If
        // no AccessibilityManager is returned, the list is empty and shortcuts reads false.
        val accessibility = context.getSystemService(AccessibilityManager::class.java)
            ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .orEmpty()
            .any {
                ComponentName(it.resolveInfo.serviceInfo.packageName, it.resolveInfo.serviceInfo.name) ==
                    ComponentName(context, HomeButtonService::class.java)
            }

        val restricted = context.isShortcutsListingRestricted()
        // Suggested stays true until dismissSuggestion stores true under "steam_integration_seen".
        val suggested = !SessionPrefs.sessionPrefs(context).getBoolean("steam_integration_seen", false)

        // Bluetooth can only be true on API 31 and above, where BLUETOOTH_CONNECT is a runtime
        // permission; on older releases it is always false.
        return State(
            wifi = wifiOn,
            locationPermission = permission,
            locationOn = location,
            brightness = brightness,
            home = home,
            shortcuts = accessibility,
            shortcutsRestricted = restricted,
            suggested = suggested,
            bluetooth = Build.VERSION.SDK_INT >= 31 &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED,
        )
    }

    // Reads the restricted-settings app op on Android 13+; a failed check counts as allowed.
    private fun Context.isShortcutsListingRestricted(): Boolean = Build.VERSION.SDK_INT >= 33 &&
        runCatching {
            getSystemService(android.app.AppOpsManager::class.java)!!
                .unsafeCheckOpNoThrow(
                    "android:access_restricted_settings",
                    Process.myUid(),
                    packageName,
                )
        }.getOrDefault(AppOpsManager.MODE_ALLOWED).let {
            // MODE_ERRORED and MODE_IGNORED both count as restricted. MODE_ALLOWED, MODE_DEFAULT
            // or a thrown exception count as not restricted.
            it == AppOpsManager.MODE_ERRORED || it == AppOpsManager.MODE_IGNORED
        }

    private fun shortcutsComponent(context: Context): ComponentName =
        ComponentName(context, HomeButtonService::class.java)

    /**
     * An unreadable setting (null) is treated as not chosen.
     */
    fun shortcutsChosen(context: Context): Boolean = context.shortcutsSelection() == true

    // Whether HomeButtonService is in `enabled_accessibility_services`; null if the setting can't be read.
    private fun Context.shortcutsSelection(): Boolean? {
        val name = shortcutsComponent(this)
        val enabled = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        }.getOrElse { return null }
        // The setting holds flattened component names joined by colons, such as "pkg/.A:pkg/.B". A
        // null setting becomes an empty string, whose single empty entry does not parse, so
        // nothing matches and the result is false.
        return (enabled ?: "").split(':').any {
            ComponentName.unflattenFromString(it.trim()) == name
        }
    }

    // Enables or disables the HomeButtonService component, writing only when the state differs.
    fun setShortcutsListed(context: Context, listed: Boolean) {
        val pm = context.packageManager
        val name = shortcutsComponent(context)
        val want = if (listed) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        try {
            // Comparing first skips a redundant write. A component never changed reports
            // COMPONENT_ENABLED_STATE_DEFAULT, which differs from both wanted states, so the first
            // call always writes. DONT_KILL_APP keeps the app's process running through the
            // change.
            if (pm.getComponentEnabledSetting(name) != want) {
                pm.setComponentEnabledSetting(name, want, PackageManager.DONT_KILL_APP)
            }
        } catch (_: Throwable) { /* best effort */ }
    }

    // Makes the component's enabled state follow the user's accessibility selection, when readable.
    fun syncShortcutsListing(context: Context) {
        // When the selection can't be read, the component's current state is left unchanged.
        context.shortcutsSelection()?.let { setShortcutsListed(context, listed = it) }
    }

    fun dismissSuggestion(context: Context) {
        SessionPrefs.sessionPrefs(context).edit().putBoolean("steam_integration_seen", true).apply()
    }

    /**
     * Opens the system page for granting this package write-settings access, which read checks
     * through Settings.System.canWrite.
     */
    fun brightnessSettings(context: Context) = Intent(
        Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )

    /**
     * The flattened HomeButtonService name is put under the fragment-args key twice: once as a
     * direct extra and once inside the show-fragment-args bundle. Both point the accessibility
     * settings page at this service's entry.
     */
    fun shortcutSettings(context: Context) = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        .putExtra(
            ":settings:fragment_args_key",
            ComponentName(context, HomeButtonService::class.java).flattenToString(),
        )
        .putExtra(
            ":settings:show_fragment_args",
            Bundle().apply {
                putString(
                    ":settings:fragment_args_key",
                    ComponentName(context, HomeButtonService::class.java).flattenToString(),
                )
            },
        )

}
