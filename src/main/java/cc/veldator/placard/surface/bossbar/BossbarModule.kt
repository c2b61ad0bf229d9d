/*
 * Connects the bossbar surface to the engine. `enable` registers the config parser and a new
 * surface, `disable` unregisters the surface by id and drops both references, and `reload` clears
 * the surface's caches.
 */
package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine

class BossbarModule : PlacardModule {

    override val id = "bossbar"

    private var engine: PlacardEngine? = null
    private var surface: BossbarSurface? = null

    override fun enable(context: ModuleContext) {
        // If the context's placard is not a `PlacardEngine`, nothing is registered and both fields
        // stay null, so `disable` and `reload` do nothing.
        val engineImpl = context.placard as? PlacardEngine ?: return
        engineImpl.registerSurfaceConfigParser("bossbar") { node ->
            BossbarConfig.parse(node, engineImpl.conditions)
        }
        val newSurface = BossbarSurface(engineImpl)
        engine = engineImpl
        surface = newSurface
        context.registerSurface(newSurface)
    }

    override fun disable() {
        engine?.unregisterSurface(id)
        surface = null
        engine = null
    }

    override fun reload() {
        surface?.clearCaches()
    }
}
