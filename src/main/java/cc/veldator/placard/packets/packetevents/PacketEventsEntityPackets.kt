/*
 * Translates the core EntityPackets calls into PacketEvents wrappers and hands each one, with the
 * viewer's UUID, to the injected send function, so the class keeps no per-viewer state. Spawning
 * takes two packets: a spawn packet, then a metadata packet. spawnDisplay routes its metadata
 * through updateMetadata, while spawnInteraction builds its own three-entry list. On the metadata
 * path, toEntityData converts each core MetadataEntry into typed EntityData. Later calls refer to
 * an entity only by the entityId it was given at spawn.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.core.packet.DisplayEntitySpec
import cc.veldator.placard.core.packet.DisplayKind
import cc.veldator.placard.core.packet.EntityPackets
import cc.veldator.placard.core.packet.InteractionSpec
import cc.veldator.placard.core.packet.MetadataEntry

import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.util.Vector3f
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity

import java.util.Collections
import java.util.Optional
import java.util.UUID

/**
 * [EntityPackets] backed by PacketEvents.
 *
 * Each method builds and dispatches the appropriate wrapper:
 * - [spawnDisplay]: [WrapperPlayServerSpawnEntity] with type [EntityTypes.TEXT_DISPLAY].
 * - [spawnInteraction]: [WrapperPlayServerSpawnEntity] with type INTERACTION followed immediately
 *   by a [WrapperPlayServerEntityMetadata] that sets the hitbox dimensions and responsiveness.
 * - [updateMetadata]: [WrapperPlayServerEntityMetadata] for metadata changes (e.g., text or transform).
 * - [destroy]: [WrapperPlayServerDestroyEntities].
 * - [setPassengers]: [WrapperPlayServerSetPassengers].
 */
class PacketEventsEntityPackets(
    private val send: (UUID, PacketWrapper<*>) -> Unit,
) : EntityPackets {

    /**
     * Yaw is passed in both rotation slots after pitch, and the spawn carries data 0 with the
     * shared ZERO_VELOCITY. Only the TEXT kind has a branch, so a new DisplayKind needs one here.
     */
    override fun spawnDisplay(viewer: UUID, spec: DisplayEntitySpec) {
        when (spec.kind) {
            DisplayKind.TEXT -> {
                val spawn = WrapperPlayServerSpawnEntity(
                    spec.entityId,
                    Optional.of(spec.uuid), EntityTypes.TEXT_DISPLAY,
                    Vector3d(spec.x, spec.y, spec.z),
                    spec.pitch, spec.yaw, spec.yaw,
                    0, ZERO_VELOCITY
                )
                // The spawn goes out first, and the metadata follows in a second packet for the
                // same entityId.
                send(viewer, spawn)
                // An empty metadata list skips the call. updateMetadata would also return without
                // sending in that case.
                if (spec.metadata.isNotEmpty()) {
                    updateMetadata(viewer, spec.entityId, spec.metadata)
                }
            }
        }
    }

    /**
     * Unlike spawnDisplay, pitch, yaw, head rotation and data are all zero, and velocity is
     * Optional.empty rather than the shared zero vector.
     */
    override fun spawnInteraction(viewer: UUID, spec: InteractionSpec) {
        val spawn = WrapperPlayServerSpawnEntity(
            spec.entityId,
            Optional.of(spec.uuid), EntityTypes.INTERACTION,
            Vector3d(spec.x, spec.y, spec.z),
            0f, 0f, 0f,
            0, Optional.empty()
        )
        send(viewer, spawn)
        // Hitbox width, height and responsiveness
        val meta = listOf<EntityData<*>>(
            EntityData(8, EntityDataTypes.FLOAT, spec.width),
            EntityData(9, EntityDataTypes.FLOAT, spec.height),
            EntityData(10, EntityDataTypes.BOOLEAN, spec.responsive),
        )
        send(viewer, WrapperPlayServerEntityMetadata(spec.entityId, meta))
    }

    /**
     * Builds one metadata packet that carries every entry in input order. Empty input sends
     * nothing. A single entry is wrapped in an immutable singleton list instead of an ArrayList.
     * Larger inputs fill a list presized to metadata.size; for example, three entries give a
     * three-slot ArrayList filled by index.
     */
    override fun updateMetadata(viewer: UUID, entityId: Int, metadata: List<MetadataEntry>) {
        if (metadata.isEmpty()) return
        val data = if (metadata.size == 1) {
            Collections.singletonList<EntityData<*>>(toEntityData(metadata[0]))
        } else {
            val list = ArrayList<EntityData<*>>(metadata.size)
            for (i in metadata.indices) {
                list.add(toEntityData(metadata[i]))
            }
            list
        }
        send(viewer, WrapperPlayServerEntityMetadata(entityId, data))
    }

    /**
     * The when is exhaustive over the MetadataEntry variants. Each entry keeps its index and gets
     * the matching EntityDataTypes serializer, and the three separate floats of a Vector3Val are
     * packed into one Vector3f.
     */
    private fun toEntityData(entry: MetadataEntry): EntityData<*> = when (entry) {
        is MetadataEntry.ByteVal -> EntityData(entry.index, EntityDataTypes.BYTE, entry.value)
        is MetadataEntry.IntVal -> EntityData(entry.index, EntityDataTypes.INT, entry.value)
        is MetadataEntry.FloatVal -> EntityData(entry.index, EntityDataTypes.FLOAT, entry.value)
        is MetadataEntry.ComponentVal -> EntityData(entry.index, EntityDataTypes.ADV_COMPONENT, entry.value)
        is MetadataEntry.Vector3Val -> EntityData(entry.index, EntityDataTypes.VECTOR3F, Vector3f(entry.x, entry.y, entry.z))
    }

    /**
     * Empty input sends no packet. The wrapper receives a copy of entityIds, so the caller may
     * change its array after the call.
     */
    override fun destroy(viewer: UUID, entityIds: IntArray) {
        if (entityIds.isEmpty()) return
        send(viewer, WrapperPlayServerDestroyEntities(*entityIds.copyOf()))
    }

    /**
     * passengerIds is handed over without a copy or an empty check, so an empty array still
     * produces a packet.
     */
    override fun setPassengers(viewer: UUID, vehicleId: Int, passengerIds: IntArray) {
        send(viewer, WrapperPlayServerSetPassengers(vehicleId, passengerIds))
    }

    companion object {
        /**
         * Created once and reused by every text display spawn instead of being allocated on each
         * call.
         */
        private val ZERO_VELOCITY = Optional.of(Vector3d.zero())
    }
}
