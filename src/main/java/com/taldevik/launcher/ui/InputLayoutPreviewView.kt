/*
 * Draws a scaled preview of a saved input layout. update lays out an unattached InputSurfaceView
 * at a fixed reference size, and onDraw scales that render to fit this view and centres it.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.SavedInputLayout
import kotlin.math.min

class InputLayoutPreviewView(context: Context) : View(context) {
  private val renderer = InputSurfaceView(context)
  private var sourceHeight = 563

  fun update(layout: SavedInputLayout, role: InputRole) {
    // The reference size is 1000 by 563 for PRIMARY and 1000 by 870 for every other role.
    sourceHeight = if (role == InputRole.PRIMARY) 563 else 870
    // Only PRIMARY builds pads, and that also makes element positions come from editorElements at
    // the reference size instead of the stored elements.
    val pads = if (role == InputRole.PRIMARY) PadKit.forOverlay(context, layout) else null
    renderer.updateCustomLayout(
      if (pads != null) OnScreenLayout.editorElements(context, layout, 1000, sourceHeight) else layout.elements
    )
    renderer.updateStyle(layout.style, pads)
    // The renderer is never attached to a window, so it has to be measured and laid out by hand.
    renderer.measure(
      MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(sourceHeight, MeasureSpec.EXACTLY)
    )
    renderer.layout(0, 0, 1000, sourceHeight)
    contentDescription = layout.name
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    canvas.save()
    canvas.clipRect(0, 0, width, height)
    canvas.drawColor(Color.rgb(10, 11, 13))
    // Uniform fit example: a 500 by 500 view with height 563 gives scale min(0.5, 0.888) = 0.5,
    // and the content is shifted down by (500 - 281.5) / 2 = 109.25.
    val scale = min(width / 1000f, height / sourceHeight.toFloat())
    canvas.translate((width - 1000 * scale) / 2f, (height - sourceHeight * scale) / 2f)
    canvas.scale(scale, scale)
    renderer.draw(canvas)
    canvas.restore()
  }
}
