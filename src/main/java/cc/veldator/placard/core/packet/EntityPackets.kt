package cc.veldator.placard.core.packet

import java.util.UUID

interface EntityPackets {

    /**
     * Later calls find the entity by spec.entityId.
     */
    fun spawnDisplay(viewer: UUID, spec: DisplayEntitySpec)

    fun spawnInteraction(viewer: UUID, spec: InteractionSpec)

    /**
     * Updates the metadata of an already-spawned entity.
     */
    fun updateMetadata(viewer: UUID, entityId: Int, metadata: List<MetadataEntry>)

    /**
     * Takes an array so one call can remove several entities.
     */
    fun destroy(viewer: UUID, entityIds: IntArray)

    /**
     * Sets the vehicle -> passengers binding.
     */
    fun setPassengers(viewer: UUID, vehicleId: Int, passengerIds: IntArray)
}
