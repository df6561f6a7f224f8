package com.taldevik.launcher.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/**
 * Kontrola pełnego dostępu do pamięci na Android 11+. Ten obiekt tylko WYKRYWA brak dostępu
 * i kieruje użytkownika do Ustawień.
 */
object AllFilesAccess {

    /**
     * Czy brakuje pełnego dostępu do plików? Tylko Android 11+ i tylko gdy
     * `Environment.isExternalStorageManager()` zwraca false.
     *
     * `sdk` i `granted` można podać z zewnątrz; domyślne wartości to źródła produkcyjne.
     */
    fun missing(
        sdk: Int = Build.VERSION.SDK_INT,
        granted: () -> Boolean = { Environment.isExternalStorageManager() },
    ): Boolean = sdk >= Build.VERSION_CODES.R && !granted()

    /**
     * Czy na danej ścieżce mogą być ukryte pliki? Gałąź „missing" + ścieżka na wolumenie FIZYCZNYM
     * (`/storage/emulated`, `/storage/<uuid>`, `/sdcard`) poza folderami aplikacji.
     */
    fun mayHideFilesIn(
        path: String,
        sdk: Int = Build.VERSION.SDK_INT,
        granted: () -> Boolean = { Environment.isExternalStorageManager() },
    ): Boolean = covers(path) && missing(sdk, granted)

    /** Czy ścieżka dotyczy wolumenu FIZYCZNEGO (`/storage/emulated/<user>`, `/storage/<uuid>`, `/sdcard`).
     *  `/Android/data` i `/Android/obb` (oraz ich podfoldery) są z tego zakresu wyłączone. */
    fun covers(path: String): Boolean {
        // Paths outside the three volume roots give false, e.g. "/data/local/tmp".
        val m = VOLUME.matchEntire(path) ?: return false
        // Group 2 is the part after the volume root and is "" for the root itself, e.g.
        // "/storage/emulated/0".
        val tail = m.groupValues[2]
        // Only the folder itself or a child matches, so "/Android/database" stays covered.
        return APP_FOLDERS.none { tail == it || tail.startsWith("$it/") }
    }

    /**
     * The emulated alternative is tried first, so "/storage/emulated/0/Android/data" splits after
     * the user number and its tail is "/Android/data".
     */
    private val VOLUME = Regex("^(/storage/emulated/\\d+|/storage/[^/]+|/sdcard)(/.*)?$")

    private val APP_FOLDERS = listOf("/Android/data", "/Android/obb")

    /**
     * Etykieta stanu dostępu.
     */
    fun state(
        sdk: Int = Build.VERSION.SDK_INT,
        granted: () -> Boolean = { Environment.isExternalStorageManager() },
    ): String = when {
        // Below R, granted is never invoked.
        sdk < Build.VERSION_CODES.R -> "not needed"
        granted() -> "granted"
        else -> "missing"
    }

    /**
     * Otwórz ekran „Allow access to all files" dla naszej aplikacji. Spróbuj per-pakietowy
     * `ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION` i fallback na globalny
     * `ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION` — `runCatching` bierze na siebie
     * failure mode „żadna aktywność nie obsługuje to Intent".
     */
    fun open(context: Context) {
        // NEW_TASK lets the activity start from a context that is not an Activity.
        val perApp = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from the per-app screen, including no matching activity, falls back to the
        // global list.
        runCatching { context.startActivity(perApp) }.onFailure {
            runCatching {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // Jeśli oba się nie udały, błąd jest pomijany.
        }
    }
}
