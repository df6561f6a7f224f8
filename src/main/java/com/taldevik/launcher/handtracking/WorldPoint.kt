package com.taldevik.launcher.handtracking

/** A point of the body model in metres, camera axes (x right, y down, z away). */
data class WorldPoint(val x: Float, val y: Float, val z: Float)
