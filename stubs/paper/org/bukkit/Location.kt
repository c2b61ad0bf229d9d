/* Stand-in for Bukkit's Location. */
package org.bukkit

import kotlin.math.floor

/**
 * Immutable here, unlike Bukkit's mutable Location.
 */
data class Location(
    val world: World,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
) {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()
}
