package cc.veldator.placard.api.profile

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.surface.SurfaceConfig

/**
 * A prioritised set of Surface settings plus a visibility condition.
 */
interface Profile {
    /** Stable identifier. */
    val id: String

    /** Ordering priority of this profile. */
    val priority: Int

    /** Whether this profile may be active for a viewer. */
    val condition: Condition

    /** Returns this profile's configuration for [surfaceId], or null when it has none. */
    fun surfaceConfig(
        surfaceId: String,
    ): SurfaceConfig?
}
