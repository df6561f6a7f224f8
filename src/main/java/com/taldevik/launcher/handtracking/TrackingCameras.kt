/*
 * Builds TrackingCamera descriptions from Camera2 characteristics and chooses among them. list
 * skips external cameras, and any camera lacking facing, focal length, physical sensor size,
 * active or pixel array size. It orders front cameras first and the widest first within each side.
 * sides and pick consider only cameras marked realtime.
 */
package com.taldevik.launcher.handtracking

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range

/** The cameras hand tracking can use, and which one to take for a side. */
object TrackingCameras {
    const val FRONT = "front"
    const val BACK = "back"

    /** Every front or back camera with a known focal length, the widest of each side first. */
    fun list(context: Context): List<TrackingCamera> {
        val manager = context.getSystemService(CameraManager::class.java) ?: return emptyList()
        return runCatching { manager.cameraIdList.toList() }.getOrDefault(emptyList()).mapNotNull { id ->
            runCatching {
                val c = manager.getCameraCharacteristics(id)
                val facing = c.get(CameraCharacteristics.LENS_FACING) ?: return@runCatching null
                if (facing == CameraMetadata.LENS_FACING_EXTERNAL) return@runCatching null
                val focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: return@runCatching null
                val sensor = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return@runCatching null
                val active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return@runCatching null
                val pixel = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE) ?: return@runCatching null
                // Converts the shortest focal length from millimetres to pixels of the full pixel
                // array. 4 mm on a 6.4 mm wide sensor of 4000 pixels gives 2500.
                val focalPixels = focal / sensor.width * pixel.width
                val minZoom = if (android.os.Build.VERSION.SDK_INT >= 30) {
                    // A lower bound below 1 means the camera can zoom out wider than its default
                    // view. Before API 30 the ratio is taken as 1.
                    c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower ?: 1f
                } else 1f
                val ranges: Array<Range<Int>>? = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                // Picks the range with the highest upper bound, breaking ties by the higher lower
                // bound: [30,30] scores 30030 and beats [15,30] at 30015. The camera counts as
                // realtime when that upper bound is at least 30.
                val fps = ranges?.maxByOrNull { it.upper * 1000 + it.lower }?.let { it.lower to it.upper }
                TrackingCamera(
                    id, facing == CameraMetadata.LENS_FACING_FRONT,
                    c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
                    focalPixels, active.width(), active.height(), minZoom,
                    (fps?.second ?: 0) >= 30, fps,
                )
            }.getOrNull()
        }.sortedWith(compareBy<TrackingCamera> { !it.front }.thenByDescending { it.fovDegrees })
    }

    /** The sides with a usable camera. */
    fun sides(cameras: List<TrackingCamera>): Set<String> =
        cameras.filter { it.realtime }.map { if (it.front) FRONT else BACK }.toSet()

    /** The widest realtime camera of [side]; with no side, the front one, else any. */
    fun pick(cameras: List<TrackingCamera>, side: String?): TrackingCamera? {
        val usable = cameras.filter { it.realtime }
        // Any side other than FRONT or BACK, null included, takes the widest front camera and
        // falls back to the widest camera of either side.
        return when (side) {
            FRONT -> usable.filter { it.front }.maxByOrNull { it.fovDegrees }
            BACK -> usable.filter { !it.front }.maxByOrNull { it.fovDegrees }
            else -> usable.filter { it.front }.maxByOrNull { it.fovDegrees } ?: usable.maxByOrNull { it.fovDegrees }
        }
    }
}
