/* Stand-in for PacketEvents' vectors. */
package com.github.retrooper.packetevents.util

/**
 * No arithmetic methods, unlike PacketEvents' Vector3d.
 */
class Vector3d(val x: Double, val y: Double, val z: Double) {
    companion object {
        @JvmStatic fun zero(): Vector3d = Vector3d(0.0, 0.0, 0.0)
    }
}

class Vector3f(val x: Float, val y: Float, val z: Float)
