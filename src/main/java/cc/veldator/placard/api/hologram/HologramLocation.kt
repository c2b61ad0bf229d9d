/*
 * A world name plus x, y, z coordinates, with yaw and pitch defaulting to 0.
 */
package cc.veldator.placard.api.hologram

data class HologramLocation(
    val world: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float = 0f,
    val pitch: Float = 0f
)
