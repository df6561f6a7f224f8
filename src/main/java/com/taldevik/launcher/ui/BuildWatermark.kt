/*
 * Builds a one- or two-line build label and shows it as a small overlay on activity windows that
 * does not take touches. install computes the label once, and only if lines() returns non-null
 * does it register lifecycle callbacks. Each time an activity is created, the callback adds a
 * MarkView to its decor, except for QuestXrActivity or a decor that already holds the tagged view.
 * MarkView ellipsizes each line to its parent's width during measure, then draws the lines
 * right-aligned over a rounded translucent backdrop.
 */
package com.taldevik.launcher.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taldevik.launcher.QuestXrActivity

/**
 * A build watermark that floats in the bottom-end corner of every activity's
 * window decor, showing which PR/commit is installed. QuestXrActivity gets no
 * watermark from here.
 */
object BuildWatermark {

    /** Lines to render, or null → show nothing. The PR/commit id line is first. */
    fun lines(
        pr: Int = 0,
        ci: Boolean = true,
        commit: String = "0a07926ef3477c90db911d169904137cfc5e2505",
        title: String = "",
        branch: String = "",
    ): List<String>? {
        // With the default arguments (ci true, pr 0) this returns null, so install registers
        // nothing and no activity gets a mark.
        if (ci && pr <= 0) return null
        val sha = commit.take(7).ifEmpty { "unknown" }
        // For example, pr 42 with a commit starting "abcdef1" gives "PR-42 | abcdef1"; an empty
        // commit shows "unknown" instead.
        val id = if (pr > 0) "PR-$pr | $sha" else "LOCAL | $sha"
        // A PR build shows its title and any other build shows its branch; when that text is
        // blank, only the id line is returned.
        val info = truncate((if (pr > 0) title else branch).trim())
        return if (info.isEmpty()) listOf(id) else listOf(id, info)
    }

    private const val TITLE_LIMIT = 80
    /**
     * A 100-character title keeps its first 79 characters, drops trailing spaces, then adds "…",
     * so the result is never longer than 80 characters.
     */
    private fun truncate(s: String) =
        if (s.length > TITLE_LIMIT) s.take(TITLE_LIMIT - 1).trimEnd() + "…" else s

    fun install(app: Application) {
        // The list is computed once, and every activity's MarkView shares it.
        val lines = lines() ?: return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is QuestXrActivity) return
                // One watermark per window decor.
                val decor = activity.window.decorView as? ViewGroup ?: return
                // The tag lookup stops a second mark from being added if the same decor is seen
                // again.
                if (decor.findViewWithTag<View>(TAG) != null) return
                // This is an 8 dp margin on every side; at density 2 it is 16 px from the bottom
                // and end edges.
                val pad = (8 * activity.resources.displayMetrics.density).toInt()
                val mark = MarkView(activity, lines).apply { tag = TAG }
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.END,
                ).apply {
                    leftMargin = pad; rightMargin = pad
                    topMargin = pad; bottomMargin = pad
                }
                decor.addView(mark, params)
            }
        })
    }

    private const val TAG = "build-watermark"

    private class MarkView(context: Context, private val lines: List<String>) : View(context) {
        /** Lines ellipsized to the available width — set in onMeasure. */
        private var shown = lines
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xE6FFFFFF.toInt()                  // translucent white
            typeface = Typeface.MONOSPACE
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 9f, context.resources.displayMetrics)
            setShadowLayer(context.resources.displayMetrics.density * 1.5f, 0f, 0f, 0xFF000000.toInt())
            textAlign = Paint.Align.RIGHT
        }
        private val backdrop = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply { color = 0x66303030 }

        init {
            isClickable = false
            isFocusable = false
            // The mark is invisible to accessibility services.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            setLayerType(LAYER_TYPE_SOFTWARE, null)
        }

        private fun padding() = (3 * resources.displayMetrics.density).toInt()
        private val lineHeight get() = paint.fontSpacing

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val pad = padding() * 2
            // Ellipsize each line to the width left after the shadow padding.
            val maxText = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
                Float.MAX_VALUE else
                (MeasureSpec.getSize(widthMeasureSpec) - pad).coerceAtLeast(0).toFloat()
            // onDraw reads shown, so the drawn text is whatever the last measure pass produced.
            shown = lines.map { TextUtils.ellipsize(it, paint, maxText, TextUtils.TruncateAt.END).toString() }
            // maxOf throws on an empty list, but lines() always returns one or two entries.
            val textW = shown.maxOf { paint.measureText(it) }
            setMeasuredDimension(
                (textW + pad).toInt(),
                (lineHeight * shown.size + pad).toInt(),
            )
        }

        override fun onDraw(canvas: Canvas) {
            val pad = padding().toFloat()
            val radius = resources.displayMetrics.density * 3
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(),
                radius, radius, backdrop)
            for ((i, line) in shown.withIndex()) {
                // With right alignment, each line ends at width - pad. Ascent is negative, so pad
                // - ascent places the first line's glyph tops at pad, and each later line moves
                // down by one fontSpacing.
                canvas.drawText(line, width - pad, pad - paint.ascent() + lineHeight * i, paint)
            }
        }

        /**
         * Returning false lets touches fall through to the views underneath.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = false // never steals clicks
    }
}
