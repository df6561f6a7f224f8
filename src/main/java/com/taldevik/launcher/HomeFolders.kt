package com.taldevik.launcher

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** Carpetas del grid de apps, guardadas en las preferencias. */
object HomeFolders {
    data class Folder(val id: String, val name: String, val apps: List<String>)

    private const val PREFS = "home_launcher"
    private const val KEY = "folders"

    // Observable: el grid se recompone al cambiar las carpetas.
    private val foldersState = mutableStateOf<List<Folder>>(emptyList())
    private var loaded = false

    val folders: List<Folder> get() = foldersState.value

    fun load(context: Context) {
        if (loaded) return
        // Set before reading, so a missing key or unreadable JSON is not retried on later calls.
        loaded = true
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return
        // One malformed entry (missing id, name or apps) discards every folder, not just that one.
        foldersState.value = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val apps = o.getJSONArray("apps")
                Folder(
                    o.getString("id"),
                    o.getString("name"),
                    (0 until apps.length()).map { apps.getString(it) },
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Crea una carpeta con `appKey` adentro (saca appKey de donde estuviera). */
    fun create(context: Context, name: String, appKey: String): Folder {
        // Random ids keep two folders with the same name apart.
        val folder = Folder(UUID.randomUUID().toString(), name, listOf(appKey))
        update(context, without(appKey) + folder)
        return folder
    }

    fun add(context: Context, folderId: String, appKey: String) {
        // appKey leaves every folder first, so it ends up in at most one; with an unknown folderId
        // it ends up loose.
        val next = without(appKey).map {
            if (it.id == folderId) it.copy(apps = it.apps + appKey) else it
        }
        update(context, next)
    }

    /** Quita una app de cualquier carpeta (la mueve de carpeta a suelto). */
    fun remove(context: Context, appKey: String) = update(context, without(appKey))

    fun rename(context: Context, folderId: String, name: String) {
        update(context, folders.map { if (it.id == folderId) it.copy(name = name) else it })
    }

    fun delete(context: Context, folderId: String) {
        update(context, folders.filter { it.id != folderId })
    }

    /**
     * Reescribe los miembros sin '/' con la clave que devuelva `keyFor` (si la
     * hay), quitando duplicados. Solo guarda si algún miembro carece de '/'.
     */
    fun migrateMembers(context: Context, keyFor: (String) -> String?) {
        if (folders.isEmpty()) return
        // Keys containing '/' count as migrated, so a second run finds nothing bare and writes
        // nothing.
        val hasBare = folders.any { f -> f.apps.any { !it.contains('/') } }
        if (!hasBare) return
        // Members that keyFor maps to null stay bare and trigger a rewrite on every call. Example:
        // [a, pkg/a] with keyFor(a) = pkg/a becomes [pkg/a].
        val next = folders.map { folder ->
            folder.copy(apps = folder.apps.map { member ->
                if (member.contains('/')) member else keyFor(member) ?: member
            }.distinct())
        }
        update(context, next)
    }

    /** Lista SIN `appKey` (carpetas que quedaron vacías se disuelven). */
    private fun without(appKey: String): List<Folder> = folders
        .map { it.copy(apps = it.apps - appKey) }
        .filter { it.apps.isNotEmpty() }

    private fun update(context: Context, next: List<Folder>) {
        // Memory changes first; apply() writes in the background, so the state is current as soon
        // as this returns.
        foldersState.value = next
        val arr = JSONArray()
        next.forEach { f ->
            arr.put(JSONObject().put("id", f.id).put("name", f.name).put("apps", JSONArray(f.apps)))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
