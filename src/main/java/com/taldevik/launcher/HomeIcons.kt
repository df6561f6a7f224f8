package com.taldevik.launcher

import android.content.Context

import androidx.compose.runtime.mutableStateOf

/**
 * Iconos personalizados del grid: qué drawable de OTRA app reemplaza al icono
 * real de una app (clave → paquete de iconos + nombre del drawable).
 */
object HomeIcons {
    /** Drawable elegido: paquete de iconos + nombre del recurso drawable. */
    data class Choice(val pack: String, val drawable: String)

    private const val PREFS = "home_launcher"
    private const val KEY = "icon_overrides"
    /**
     * A key, pack or drawable containing a tab splits into more than three fields and is dropped
     * on load.
     */
    private const val SEPARATOR = '\t'

    // Observable: elegir un icono nuevo recompone el grid inmediatamente.
    private val overridesState = mutableStateOf<Map<String, Choice>>(emptyMap())
    @Volatile private var loaded = false
    val overrides: Map<String, Choice> get() = overridesState.value

    /** Carga en memoria desde las preferencias (idempotente). */
    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        val set = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet()) ?: emptySet()
        overridesState.value =
            set.mapNotNull { decode(it) }.toMap()
        loaded = true
    }

    /** Fija el icono (pack/drawable) de una app. */
    fun set(context: Context, key: String, pack: String, drawable: String) {
        save(context, overrides + (key to Choice(pack, drawable)))
    }

    /** Quita el icono personalizado (vuelve al real del sistema). */
    fun clear(context: Context, key: String) {
        save(context, overrides - key)
    }

    /** Restablece TODOS los iconos de la biblioteca a los reales. */
    fun clearAll(context: Context) {
        save(context, emptyMap())
    }

    private fun save(context: Context, next: Map<String, Choice>) {
        overridesState.value = next
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY, next.map { (k, c) -> encode(k, c) }.toSet())
            .apply()
    }

    /** "clave\tpack\tdrawable". */
    internal fun encode(key: String, choice: Choice): String =
        listOf(key, choice.pack, choice.drawable).joinToString("$SEPARATOR")

    /** Devuelve null si la entrada no tiene tres campos no vacíos. */
    internal fun decode(entry: String): Pair<String, Choice>? {
        val parts = entry.split(SEPARATOR)
        // Example: "app\tpack" has two fields and "app\t\tico" has an empty one; both are skipped.
        if (parts.size != 3 || parts.any { it.isEmpty() }) return null
        return parts[0] to Choice(pack = parts[1], drawable = parts[2])
    }
}
