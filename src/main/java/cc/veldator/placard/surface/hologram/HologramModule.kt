package cc.veldator.placard.surface.hologram

class HologramModule(
    private val locationProvider: (java.util.UUID) -> cc.veldator.placard.surface.hologram.HologramSurface.ViewerPosition? = cc.veldator.placard.surface.hologram.HologramSurface.Companion.defaultLocationProvider()
) : cc.veldator.placard.api.module.PlacardModule {
    private var engine: cc.veldator.placard.core.PlacardEngine? = null

    private var surface: cc.veldator.placard.surface.hologram.HologramSurface? = null

    override val id: kotlin.String
        get() {
                return "hologram"
            }

    override fun enable(context: cc.veldator.placard.api.module.ModuleContext) {
        // Only a PlacardEngine exposes packetBackend, so any other placard leaves this module
        // inert with nothing registered.
        val placardEngine = context.placard as? cc.veldator.placard.core.PlacardEngine ?: return
        val holo = cc.veldator.placard.surface.hologram.HologramSurface(placardEngine, locationProvider)
        engine = placardEngine
        surface = holo
        placardEngine.packetBackend.registerListener(holo)
        context.registerSurface(holo)
    }

    override fun disable() {
        // Cleanup runs only when enable() finished; the fields are cleared either way so a later
        // enable() starts fresh.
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
        // Reload only drops cached state; the listener and surface stay registered.
        surface?.clearCaches()
    }
}
