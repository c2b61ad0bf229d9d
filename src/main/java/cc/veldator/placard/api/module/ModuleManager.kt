package cc.veldator.placard.api.module

/** Manages optional Placard modules. */
interface ModuleManager {
    /** All loaded modules. */
    fun loadedModules(): Collection<PlacardModule>

    /**
     * Returns null when no loaded module has this [id].
     */
    fun getModule(
        id: String,
    ): PlacardModule?

    fun isEnabled(
        id: String,
    ): Boolean
}
