package com.taldevik.launcher.input

import android.content.Context
import com.taldevik.launcher.frontend.LibraryCache
import org.json.JSONArray
import org.json.JSONObject

/**
 * The layout and options of Steam's touch controls, saved per game in the "steam_touch"
 * preferences (the options shared by all games sit in the same file).
 */
object SteamTouchConfig {
    private const val FILE = "steam_touch"

    /**
     * How the touch controls behave. [inputMode] 2 turns touches on the game off; [mouseMode] 4
     * makes the screen a touchpad; [trackpadSensitivity] scales the trackpad.
     */
    data class Options(
        val inputMode: Int = 0,
        val mouseMode: Int = 0,
        val trackpadSensitivity: Float = 1f,
        val feedback: Boolean = true,
        val autoFade: Boolean = false,
        val gyro: Boolean = false,
        val shake: Boolean = false,
    )

    /** One control on the screen: its [type], the pad [control] it drives and its box (0..1). */
    data class Element(
        val type: Int,
        val control: InputControl,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val trackpadSensitivity: Float = 1f,
    )

    const val BUTTON = 0
    const val STICK = 1
    const val TRACKPAD = 2
    const val MENU = 3
    const val PASTE = 4

    /** The stock layout: sticks low left and right, face buttons, shoulders, menu and paste. */
    fun defaults(): List<Element> = listOf(
        Element(STICK, InputControl.LS, .04f, .55f, .22f, .4f),
        Element(TRACKPAD, InputControl.RIGHT_PAD, .74f, .55f, .22f, .4f),
        Element(BUTTON, InputControl.A, .62f, .78f, .08f, .14f),
        Element(BUTTON, InputControl.B, .66f, .62f, .08f, .14f),
        Element(BUTTON, InputControl.X, .58f, .62f, .08f, .14f),
        Element(BUTTON, InputControl.Y, .62f, .46f, .08f, .14f),
        Element(BUTTON, InputControl.LT, .02f, .04f, .1f, .12f),
        Element(BUTTON, InputControl.RT, .88f, .04f, .1f, .12f),
        Element(BUTTON, InputControl.LB, .02f, .2f, .1f, .12f),
        Element(BUTTON, InputControl.RB, .88f, .2f, .1f, .12f),
        Element(BUTTON, InputControl.SELECT, .4f, .04f, .08f, .1f),
        Element(BUTTON, InputControl.START, .52f, .04f, .08f, .1f),
        Element(MENU, InputControl.GUIDE, .46f, .86f, .08f, .12f),
        Element(PASTE, InputControl.A, .3f, .04f, .08f, .1f),
    )

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun options(context: Context): Options {
        val p = prefs(context)
        val d = Options()
        return Options(
            p.getInt("inputMode", d.inputMode),
            p.getInt("mouseMode", d.mouseMode),
            p.getFloat("trackpadSensitivity", d.trackpadSensitivity),
            p.getBoolean("feedback", d.feedback),
            p.getBoolean("autoFade", d.autoFade),
            p.getBoolean("gyro", d.gyro),
            p.getBoolean("shake", d.shake),
        )
    }

    /** The layout saved for game [appId], else the stock one. */
    fun elements(context: Context, appId: Int): List<Element> = runCatching {
        val array = JSONArray(prefs(context).getString("layout.$appId", null) ?: return defaults())
        (0 until array.length()).mapNotNull { i ->
            val o = array.getJSONObject(i)
            val control = InputControl.fromId(o.getString("control")) ?: return@mapNotNull null
            Element(
                o.getInt("type"), control,
                o.getDouble("x").toFloat(), o.getDouble("y").toFloat(),
                o.getDouble("w").toFloat(), o.getDouble("h").toFloat(),
                o.optDouble("sensitivity", 1.0).toFloat(),
            )
        }.ifEmpty { defaults() }
    }.getOrDefault(defaults())

    fun saveElements(context: Context, appId: Int, elements: List<Element>) {
        val array = JSONArray()
        elements.forEach { e ->
            array.put(
                JSONObject().put("type", e.type).put("control", e.control.id)
                    .put("x", e.x.toDouble()).put("y", e.y.toDouble())
                    .put("w", e.width.toDouble()).put("h", e.height.toDouble())
                    .put("sensitivity", e.trackpadSensitivity.toDouble()),
            )
        }
        prefs(context).edit().putString("layout.$appId", array.toString()).apply()
    }

    /** The name of game [appId] in the library, or null when it is not there. */
    fun gameName(context: Context, appId: Int): String? =
        LibraryCache.load(context).firstOrNull { it.appId == appId || it.steamAppId == appId }?.name
}
