/*
 * Declares asynchronous persistence for hologram definitions: loading all of them at once, saving
 * one, and deleting one by id, with each result delivered through a CompletableFuture.
 */
package cc.veldator.placard.core.storage

import cc.veldator.placard.api.hologram.HologramDefinition
import java.util.concurrent.CompletableFuture

/**
 * Persistence for hologram definitions.
 */
interface HologramStorage {
    fun loadAll(): CompletableFuture<List<HologramDefinition>>

    fun save(definition: HologramDefinition): CompletableFuture<Void?>

    fun delete(id: String): CompletableFuture<Boolean>
}
