/*
 * Plugs the sidebar into the engine. enable registers the "sidebar" config parser, then creates
 * one SidebarSurface and registers it as both a packet listener and a surface. It keeps the engine
 * and surface so that disable can undo both registrations. If the context's placard is not a
 * PlacardEngine, enable does nothing.
 */
package cc.veldator.placard.surface.sidebar

import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine

class SidebarModule : PlacardModule {

    override val id = "sidebar"

    private var surface: SidebarSurface? = null
    private var engine: PlacardEngine? = null

    override fun enable(context: ModuleContext) {
        val engine = context.placard as? PlacardEngine ?: return

        engine.registerSurfaceConfigParser("sidebar") { SidebarConfig.parse(it, engine.conditions) }

        val sidebar = SidebarSurface(engine)
        this.engine = engine
        this.surface = sidebar

        // Register packet listener
        engine.packetBackend.registerListener(sidebar)

        // Register surface
        context.registerSurface(sidebar)
    }

    override fun disable() {
        val engine = engine
        val surface = surface
        // Teardown runs only after a completed enable, but both fields are cleared either way.
        if (engine != null && surface != null) {
            engine.packetBackend.unregisterListener(surface)
            engine.unregisterSurface(id)
        }
        this.surface = null
        this.engine = null
    }

    override fun reload() {
        surface?.clearCaches()
    }
}
