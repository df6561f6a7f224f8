/*
 * Parses the text once into a map the lookups read; int and float give null when a value does not
 * parse.
 */
package com.taldevik.launcher.hud

/** A MangoHud-style option list, "key=value,flag,key2=value2": values by key, bare flags as "1". */
class KeyValueSet(text: String) {
    private val values: Map<String, String> = text.split(',', '\n')
        .map(String::trim).filter(String::isNotEmpty)
        .associate { entry ->
            val at = entry.indexOf('=')
            // Splits at the first '='; a repeated key keeps its last value.
            if (at < 0) entry to "1" else entry.substring(0, at).trim() to entry.substring(at + 1).trim()
        }

    fun has(key: String): Boolean = key in values

    operator fun get(key: String): String? = values[key]

    fun int(key: String): Int? = values[key]?.toIntOrNull()

    fun float(key: String): Float? = values[key]?.toFloatOrNull()
}
