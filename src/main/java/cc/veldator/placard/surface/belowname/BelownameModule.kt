/*
 * Connects the belowname surface to a PlacardEngine. enable registers the config parser, creates
 * one BelownameSurface and registers it both as a packet listener and as a surface. disable
 * removes the listener and the surface registration. reload only clears the surface's caches.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.core.PlacardEngine

/**
 * belowname 位面模块: 注册配置解析器与 [BelownameSurface], 并暴露重载。
 */
class BelownameModule : PlacardModule {

    override val id: String = "belowname"

    private var engine: PlacardEngine? = null
    private var surface: BelownameSurface? = null

    override fun enable(context: ModuleContext) {
        // When the context's placard is not a PlacardEngine, nothing is registered and both fields
        // stay null, so disable and reload do nothing.
        val e = context.placard as? PlacardEngine ?: return
        // Parser for the belowname surface config section.
        e.registerSurfaceConfigParser("belowname") { node ->
            BelownameConfig.parse(node, e.conditions)
        }
        val bn = BelownameSurface(e)
        engine = e
        surface = bn
        e.packetBackend.registerListener(bn)
        context.registerSurface(bn)
    }

    override fun disable() {
        engine?.let { e ->
            surface?.let { e.packetBackend.unregisterListener(it); e.unregisterSurface(id) }
        }
        // Clearing both references makes a repeated disable call a no-op.
        surface = null
        engine = null
    }

    /**
     * 配置重载钩子: 委托到 [BelownameSurface.clearCaches]。
     */
    override fun reload() {
        surface?.clearCaches()
    }
}
