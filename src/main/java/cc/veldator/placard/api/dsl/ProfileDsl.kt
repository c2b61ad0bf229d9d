/*
 * Collects a profile's priority, condition and per-surface configs through mutable properties and
 * calls, then freezes them into a Profile. The condition helpers hand off to the placard's
 * condition registry. When the registry returns null they fall back to an always-false condition,
 * so an unknown condition type never matches. build copies the surface map, so later surface calls
 * on the same builder leave profiles already built unchanged.
 */
package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.SurfaceConfig

/**
 * Builder DSL for [Profile] instances.
 */
@PlacardDslMarker
public class ProfileDsl(
    private val id: String,
    private val placard: Placard,
) {

    public var priority: Int = 0
    public var condition: Condition = Condition { true }

    private val surfaces: MutableMap<String, SurfaceConfig> = mutableMapOf()

    public fun surface(config: SurfaceConfig) {
        // A second config with the same surfaceId replaces the earlier one.
        surfaces[config.surfaceId] = config
    }

    public fun parseCondition(expression: String): Condition = placard.conditions.parse(expression)

    public fun permission(node: String): Condition =
        placard.conditions.create("permission", node) ?: Condition { false }

    public fun world(name: String): Condition =
        placard.conditions.create("world", name) ?: Condition { false }

    public fun placeholder(expression: String): Condition =
        placard.conditions.create("placeholder", expression) ?: Condition { false }

    public fun build(): Profile = DslProfile(
        id = id,
        priority = priority,
        condition = condition,
        surfaces = surfaces.toMap(),
    )

    private class DslProfile(
        override val id: String,
        override val priority: Int,
        override val condition: Condition,
        private val surfaces: Map<String, SurfaceConfig>,
    ) : Profile {

        override fun surfaceConfig(surfaceId: String): SurfaceConfig? = surfaces[surfaceId]
    }
}
