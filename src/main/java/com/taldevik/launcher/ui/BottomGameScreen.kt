package com.taldevik.launcher.ui

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

/**
 * The game's picture on the bottom screen: a presentation on [display] holding one surface the
 * session draws into. The surface's life cycle goes to [callback]; touches on it go to [onTouch]
 * and pen hovers to [onHover].
 */
class BottomGameScreen(
    owner: Context,
    display: Display,
    private val callback: SurfaceHolder.Callback,
    private val onTouch: (MotionEvent) -> Boolean,
    private val onHover: (MotionEvent) -> Boolean,
) : Presentation(owner, display) {
    /** The surface the game is drawn into; built on the presentation's own display context. */
    val surfaceView = SurfaceView(context)

    /** The surface's holder, which the session compares against in its callbacks. */
    val holder: SurfaceHolder get() = surfaceView.holder

    /** The bottom display's refresh rate, in Hz. */
    val hz: Float get() = display.refreshRate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surfaceView.holder.addCallback(callback)
        surfaceView.setOnTouchListener { _, event -> onTouch(event) }
        surfaceView.setOnHoverListener { _, event -> onHover(event) }
        setContentView(
            surfaceView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }
}
