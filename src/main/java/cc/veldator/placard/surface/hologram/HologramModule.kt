/*
 * Attaches a hologram surface to the engine when the module is enabled, and detaches it on
 * disable. enable creates the surface, registers it both as a packet listener and as a surface,
 * and keeps the engine and surface for disable. reload only clears the surface's caches.
 */
package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine
import java.util.UUID

class HologramModule(
    private val locationProvider: (UUID) -> HologramSurface.ViewerPosition? = HologramSurface.defaultLocationProvider()
) : PlacardModule {
    private var engine: PlacardEngine? = null

    private var surface: HologramSurface? = null

    override val id: String = "hologram"

    override fun enable(context: ModuleContext) {
        // Any other placard implementation leaves the module inert, so disable and reload then do
        // nothing.
        val placardEngine = context.placard as? PlacardEngine ?: return
        val holo = HologramSurface(placardEngine, locationProvider)
        engine = placardEngine
        surface = holo
        placardEngine.packetBackend.registerListener(holo)
        context.registerSurface(holo)
    }

    override fun disable() {
        engine?.let { eng ->
            surface?.let { surf ->
                eng.packetBackend.unregisterListener(surf)
                eng.unregisterSurface("hologram")
            }
        }
        surface = null
        engine = null
    }

    override fun reload() {
        surface?.clearCaches()
    }
}
