package cc.veldator.placard.api.module

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.surface.Surface

/** Module context exposed to modules. */
interface ModuleContext {
    /**
     * Root API handle available to the module while it is enabled.
     */
    val placard: Placard

    /** Registers a [Surface] provided by the module. */
    fun registerSurface(surface: Surface)
}
