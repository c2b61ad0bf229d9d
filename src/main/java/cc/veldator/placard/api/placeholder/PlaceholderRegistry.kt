/*
 * Registers, removes and looks up placeholder providers by string ID, and get returns null when no
 * provider is registered.
 */
package cc.veldator.placard.api.placeholder

/**
 * Central placeholder provider registry.
 */
public interface PlaceholderRegistry {

    public fun register(provider: PlaceholderProvider)

    public fun unregister(id: String)

    public fun get(id: String): PlaceholderProvider?

    public fun all(): Collection<PlaceholderProvider>
}
