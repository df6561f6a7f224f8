/*
 * Pairs an InputSurfaceElement with optional x and y coordinates, both null by default.
 */
package com.taldevik.launcher.input

data class SurfaceSnapResult(val element: InputSurfaceElement, val x: Float? = null, val y: Float? = null)
