package com.taldevik.launcher.input

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageButton
import com.taldevik.launcher.R

/**
 * The round keyboard button shown over a desktop session while a text field has focus, for
 * bringing the keyboard back. Starts hidden; [applyColors] takes the on-screen controls' tint.
 */
class DesktopKeyboardButton(context: Context, onClick: () -> Unit) : ImageButton(context) {
    init {
        val density = resources.displayMetrics.density
        val size = (48 * density).toInt()
        val margin = (16 * density).toInt()
        layoutParams = FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(margin, margin, margin, margin)
        }
        setImageResource(R.drawable.ic_bottom_keyboard)
        scaleType = ScaleType.CENTER_INSIDE
        contentDescription = context.getString(R.string.second_show_keyboard)
        visibility = GONE
        isFocusable = false
        setOnClickListener { onClick() }
        applyColors()
    }

    /** Colours from the controller settings: their tint (gray for none) at their opacity. */
    fun applyColors() {
        val settings = ControllerPrefs.read(context)
        val tint = settings.tint ?: Color.GRAY
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(160, 0, 0, 0))
            setStroke((2 * resources.displayMetrics.density).toInt(), tint)
        }
        imageTintList = ColorStateList.valueOf(tint)
        alpha = settings.opacity.coerceIn(10, 100) / 100f
    }
}
