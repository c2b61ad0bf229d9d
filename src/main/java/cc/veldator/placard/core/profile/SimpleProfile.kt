/*
 * Profile built from fixed values, which ProfileRegistryImpl orders by priority and checks against
 * each viewer through its condition.
 */
package cc.veldator.placard.core.profile

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.SurfaceConfig

data class SimpleProfile(
    override val id: String,
    override val priority: Int,
    override val condition: Condition,
    private val surfaces: Map<String, SurfaceConfig>,
) : Profile {
    /**
     * A surface id that is absent from the map yields null.
     */
    override fun surfaceConfig(surfaceId: String): SurfaceConfig? = surfaces[surfaceId]
}
