/*
 * Contract for a store of hologram definitions keyed by id, where get may return null.
 */
package cc.veldator.placard.api.hologram

interface HologramRegistry {
    fun get(id: String): HologramDefinition?
    fun all(): Collection<HologramDefinition>
    fun register(definition: HologramDefinition)
    fun unregister(id: String): Boolean
}
