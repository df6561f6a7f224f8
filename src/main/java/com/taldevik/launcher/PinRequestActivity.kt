package com.taldevik.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.graphics.drawable.toBitmap
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.PinRequestPrompt

class PinRequestActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Applied after super.attachBaseContext, so the base context is already attached when the
        // app language is set.
        AppLanguage.applyTo(this, newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("SwallowedException")
        val request = try {
            getSystemService(LauncherApps::class.java)
                ?.getPinItemRequest(intent)
        } catch (t: Throwable) {
            null
        }
        if (request == null || !request.isValid) {
            finish()
            return
        }

        // The triple holds label, app name and optional icon. Null means the request type is
        // unsupported or its details are missing, and the activity closes.
        val preview: Triple<String, String, Bitmap?>? = when (request.requestType) {
            LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT -> {
                val shortcut = request.shortcutInfo
                if (shortcut == null) {
                    null
                } else {
                    val app = appLabel(shortcut.`package`)
                    Triple(
                        shortcut.shortLabel?.toString().orEmpty().ifEmpty { app },
                        app,
                        HomeApp.shortcutIcon(this, shortcut),
                    )
                }
            }
            LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET -> {
                val widgetInfo = request.getAppWidgetProviderInfo(this)
                if (widgetInfo == null) {
                    null
                } else {
                    val app = appLabel(widgetInfo.provider.packageName)
                    val density = resources.displayMetrics.densityDpi
                    // The preview image is preferred over the icon. A load failure only drops the
                    // icon and does not abort the prompt.
                    val icon = runCatching {
                        (
                            widgetInfo.loadPreviewImage(this, density)
                                ?: widgetInfo.loadIcon(this, density)
                            )
                            ?.let { it.scaled() }
                    }.getOrNull()
                    // An empty widget label falls back to the app label.
                    val label = widgetInfo.loadLabel(packageManager)?.toString()
                        .orEmpty().ifEmpty { app }
                    Triple(label, app, icon)
                }
            }
            else -> null
        }

        if (preview == null) {
            finish()
            return
        }
        val (label, app, icon) = preview
        val widget = request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET
        setContent {
            TaldeVikTheme(scale = AppUiPrefs.scale(this)) {
                PinRequestPrompt(
                    name = label,
                    appName = app,
                    icon = icon,
                    widget = widget,
                    onConfirm = {
                        if (widget) {
                            // When addPinned returns true, the activity stays open so
                            // onActivityResult can finish it once HomeWidgets handles the result.
                            if (!HomeWidgets.addPinned(this, request)) finish()
                        } else {
                            HomePins.accept(this, request)
                            finish()
                        }
                    },
                    onDismiss = { finish() },
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that HomeWidgets claims close the activity. All other results go to super.
        if (HomeWidgets.onActivityResult(this, requestCode, resultCode)) {
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * If the package lookup fails, the package name itself is shown.
     */
    private fun appLabel(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0))
            .toString()
    }.getOrDefault(pkg)

    // Unknown sizes fall back to 192 px; the longer side is capped at 480 px.
    private fun Drawable.scaled(): Bitmap {
        val width = intrinsicWidth.takeIf { it > 0 } ?: 192
        val height = intrinsicHeight.takeIf { it > 0 } ?: 192
        // For example, 960x600 gives factor 0.5 and a 480x300 bitmap. An unknown size gives
        // 192x192 at factor 1.
        val factor = minOf(1f, 480f / maxOf(width, height))
        return toBitmap(
            width = (width * factor).toInt().coerceAtLeast(1),
            height = (height * factor).toInt().coerceAtLeast(1),
        )
    }
}
