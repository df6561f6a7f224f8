package com.taldevik.launcher

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import org.robolectric.shadows.ShadowLooper

/** Reads what an activity's Compose screen shows: its texts in order, and a picture of it. */
object ScreenReader {
    fun texts(activity: Activity): List<String> {
        ShadowLooper.idleMainLooper()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
            node.children.forEach(::walk)
        }
        for (root in roots(activity.window.decorView)) {
            root.measureAndLayoutForTest()
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    fun picture(activity: Activity): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        return bitmap
    }

    /** A page's mode-sheet handle: the node whose click is labelled with the sheet's settings. */
    fun sheetHandle(context: Context) = SemanticsMatcher("sheet handle") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == context.getString(R.string.drawer_page_settings)
    }

    /** Sets [text] into the first EditText under [view] with room to take it (a search field is one). */
    fun typeInto(view: View, text: String): Boolean = when (view) {
        is EditText -> view.width > 0 && run { view.setText(text); true }
        is ViewGroup -> (0 until view.childCount).any { typeInto(view.getChildAt(it), text) }
        else -> false
    }

    /** Every Compose root under [view], in drawing order. */
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
}
