package com.taldevik.launcher.agent

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Draft text, persisted in SharedPreferences. Storage is only touched when
 *  the value actually changes; an empty draft removes the stored key. */
object AgentDraft {
    private const val KEY = "draft"

    private var state: MutableState<String>? = null

    fun state(context: Context): MutableState<String> {
        // One state per process; later calls reuse it whatever the context.
        state?.let { return it }
        val prefs = AgentHost.prefs(context.applicationContext)
        val saved = prefs.getString(KEY, "").orEmpty()
        val backing = mutableStateOf(saved)
        val result = object : MutableState<String> by backing {
            override var value: String
                get() = backing.value
                set(value) {
                    if (value == backing.value) return
                    backing.value = value
                    val editor = prefs.edit()
                    if (value.isEmpty()) editor.remove(KEY) else editor.putString(KEY, value)
                    editor.apply()
                }

            override fun component1(): String = value

            // Route destructured setters through the persisting setter above.
            override fun component2(): (String) -> Unit = { value = it }
        }
        state = result
        return result
    }
}
