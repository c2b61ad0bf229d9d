package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine

/**
 * Module wrapper for the tablist surface. Registers the tablist config parser
 * with the engine, and registers the [TablistSurface] both as a packet
 * listener and as a surface.
 */
class TablistModule : PlacardModule {

    override val id: String = "tablist"

    private var engine: PlacardEngine? = null
    private var surface: TablistSurface? = null

    override fun enable(context: ModuleContext) {
        // If the placard is not a PlacardEngine, nothing is registered and engine stays null, so
        // disable then does nothing.
        val engineImpl = context.placard as? PlacardEngine ?: return
        engineImpl.registerSurfaceConfigParser("tablist") { node -> TablistConfig.parse(node, engineImpl.conditions) }
        val s = TablistSurface(engineImpl)
        // Holding these instances lets disable unregister the exact listener that was registered.
        engine = engineImpl
        surface = s
        engineImpl.packetBackend.registerListener(s)
        context.registerSurface(s)
    }

    override fun disable() {
        val e = engine
        val s = surface
        if (e != null && s != null) {
            e.packetBackend.unregisterListener(s)
            e.unregisterSurface(id)
        }
        // Clearing both makes a second disable a no-op.
        surface = null
        engine = null
    }

    /** Drops the surface's cached state. */
    override fun reload() {
        surface?.clearCaches()
    }
}
