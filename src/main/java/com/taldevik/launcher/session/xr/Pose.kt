package com.taldevik.launcher.session.xr

/** An orientation and a position in world space. */
data class Pose(val orientation: Quat = Quat.IDENTITY, val position: Vec3 = Vec3.ZERO) {
    /** Where this pose is looking. */
    val forward: Vec3 get() = orientation.rotate(Vec3.FORWARD)

    /** Express a world point in this pose's frame (inverse of toWorld). */
    fun toLocal(world: Vec3): Vec3 = orientation.conjugate().rotate(world - position)

    /** Map a point expressed in THIS pose's frame into world space. */
    fun toWorld(local: Vec3): Vec3 = position + orientation.rotate(local)
}
