/*
 * Plugs the nametag surface into a PlacardEngine: enable registers the config parser, then the
 * surface as packet listener and surface, and stores both for disable to unregister; reload only
 * clears the surface's caches.
 */
package cc.veldator.placard.surface.nametag

import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine
import java.util.UUID

class NametagModule(
    private val targetLookup: ((UUID) -> TargetPlayerState?)? = null,
) : PlacardModule {
    override val id = "nametag"

    private var engine: PlacardEngine? = null
    private var surface: NametagSurface? = null

    override fun enable(context: ModuleContext) {
        // Any other placard type ends enable with nothing registered and both fields left null.
        val placardEngine = context.placard as? PlacardEngine ?: return
        placardEngine.registerSurfaceConfigParser(id, NametagConfig::parse)

        // Without an injected lookup, the surface is built with its one-argument constructor.
        val nametagSurface = targetLookup
            ?.let { NametagSurface(placardEngine, it) }
            ?: NametagSurface(placardEngine)
        engine = placardEngine
        surface = nametagSurface

        placardEngine.packetBackend.registerListener(nametagSurface)
        context.registerSurface(nametagSurface)
    }

    override fun disable() {
        val placardEngine = engine
        val nametagSurface = surface
        if (placardEngine != null && nametagSurface != null) {
            placardEngine.packetBackend.unregisterListener(nametagSurface)
            placardEngine.unregisterSurface(id)
        }
        surface = null
        engine = null
    }

    override fun reload() {
        // This is a no-op before enable or after disable, when surface is null.
        surface?.clearCaches()
    }
}
