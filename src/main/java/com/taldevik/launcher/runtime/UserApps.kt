package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.R
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Linux programs the user added to the desktop page: AppImages (often from an update feed),
 * Flatpaks and scripts. Each lives in its own folder under [DIR] in the guest, described by its
 * `app.json`, and runs as a "run" session whose program is in that folder.
 */
object UserApps {
    /** The guest folder holding every user app. */
    const val DIR = "/opt/taldevik-apps"

    enum class Kind {
        APPIMAGE,
        FLATPAK,
        SCRIPT,
        ;

        fun label(): Int = when (this) {
            APPIMAGE -> R.string.user_apps_kind_appimage
            FLATPAK -> R.string.user_apps_kind_flatpak
            SCRIPT -> R.string.user_apps_kind_script
        }
    }

    /** Where an app comes from. */
    sealed interface Source {
        /** An electron-builder style update feed (`latest-linux.yml`). */
        data class Feed(val url: String) : Source
    }

    /** What to add: the app's [source], its [name] and an optional [icon] address. */
    data class Request(val source: Source, val name: String, val icon: String?)

    data class App(
        val key: String,
        val name: String,
        val kind: Kind,
        /** An icon file or address, or null. */
        val icon: String?,
        /** The program's arguments; an app keeps its folder as the first one. */
        val args: List<String>,
        /** The update feed it was added from, or null. */
        val feed: String?,
    )

    /** Whether [program] is one of the user apps' launchers. */
    fun launches(program: String?): Boolean = program?.startsWith("$DIR/") == true

    /** The added apps, by name. */
    fun list(context: Context): List<App> {
        val root = File(LinuxRuntime.rootDir(context), DIR.removePrefix("/"))
        return root.listFiles { f -> f.isDirectory }.orEmpty().mapNotNull { dir ->
            runCatching {
                val json = JSONObject(File(dir, "app.json").readText())
                val args = json.optJSONArray("args") ?: JSONArray()
                App(
                    key = dir.name,
                    name = json.getString("name"),
                    kind = Kind.valueOf(json.optString("kind", Kind.APPIMAGE.name)),
                    icon = json.optString("icon").takeIf { it.isNotEmpty() },
                    args = List(args.length()) { args.getString(it) },
                    feed = json.optString("feed").takeIf { it.isNotEmpty() },
                )
            }.getOrNull()
        }.sortedBy { it.name.lowercase() }
    }
}
