/*
 * Keeps modules in a map keyed by id and, separately, the set of ids that are currently enabled.
 * Discovery adds ServiceLoader modules, then enables every known id not in the disabled set,
 * including modules registered earlier. Each enabled module gets a context exposing the Placard
 * and forwarding surfaces to the constructor callback. Reload and disable act only on enabled ids,
 * and any throw from a module is logged instead of propagated.
 */
package cc.veldator.placard.core.module

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.module.ModuleContext
import cc.veldator.placard.api.module.ModuleManager
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.api.surface.Surface

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Discovers and lifecycle-manages [PlacardModule]s. Modules are normally found
 * via [ServiceLoader]; further modules can be added via [register].
 */
class ModuleManagerImpl(
    private val placard: Placard,
    private val logger: Logger,
    private val onRegisterSurface: (Surface) -> Unit,
) : ModuleManager {

    private val modules = ConcurrentHashMap<String, PlacardModule>()
    /**
     * An id here always has an entry in modules; it is added before enable runs and removed if
     * enable throws.
     */
    private val enabled = ConcurrentHashMap.newKeySet<String>()

    /** Discovers modules via [ServiceLoader] and enables the allowed ones. */
    fun discoverAndEnable(classLoader: ClassLoader, disabledIds: Set<String> = emptySet()) {
        val loader = ServiceLoader.load(PlacardModule::class.java, classLoader)
        // putIfAbsent keeps whichever module claimed an id first, so a ServiceLoader duplicate
        // never replaces it.
        for (module in loader) modules.putIfAbsent(module.id, module)
        for ((id, module) in modules) {
            if (id in disabledIds) continue
            enableModule(module)
        }
    }

    /** Registers an additional (non-ServiceLoader) module. */
    fun register(module: PlacardModule) {
        modules[module.id] = module
    }

    fun enableModule(module: PlacardModule) {
        // add returns false for an id already enabled, so enabling twice calls enable only once.
        if (!enabled.add(module.id)) return
        val ctx = object : ModuleContext {
            override val placard: Placard = this@ModuleManagerImpl.placard
            override fun registerSurface(surface: Surface) = onRegisterSurface(surface)
        }
        try {
            module.enable(ctx)
        } catch (t: Throwable) {
            // Dropping the id makes isEnabled false and lets a later call retry enable.
            enabled.remove(module.id)
            logger.severe("Failed to enable module '${module.id}': ${t.message}")
        }
    }

    fun reloadAll() {
        for (id in enabled) {
            val module = modules[id] ?: continue
            try {
                module.reload()
            } catch (t: Throwable) {
                logger.severe("Failed to reload module '$id': ${t.message}")
            }
        }
    }

    fun disableAll() {
        // Iterates over a copy because ids are removed inside the loop.
        for (id in enabled.toList()) {
            val module = modules[id] ?: continue
            try {
                module.disable()
            } catch (t: Throwable) {
                logger.warning("Error disabling module '$id': ${t.message}")
            }
            // The id is removed even when disable threw.
            enabled.remove(id)
        }
    }

    override fun loadedModules(): Collection<PlacardModule> = modules.values.toList()

    override fun getModule(id: String): PlacardModule? = modules[id]

    override fun isEnabled(id: String): Boolean = id in enabled
}
