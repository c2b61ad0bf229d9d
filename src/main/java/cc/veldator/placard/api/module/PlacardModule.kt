package cc.veldator.placard.api.module

/**
 * An optional Placard capability.
 *
 * Modules own Surfaces and register them through their [ModuleContext].
 */
interface PlacardModule {
    /** Stable module ID. */
    val id: String

    /** Enables the module with the given [context]. */
    fun enable(
        context: ModuleContext,
    )

    /** Disables the module. */
    fun disable()

    /** Reloads module-private state. */
    fun reload()
}
