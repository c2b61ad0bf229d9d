/*
 * Stand-in for PacketEvents' entity packet wrappers, as plain holders. The ones a send listener
 * decodes can also be built from a PacketSendEvent.
 */
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.attribute.Attribute
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.type.EntityType
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import java.util.Optional
import java.util.UUID

class WrapperPlayServerSpawnEntity(
    val entityId: Int,
    val uuid: Optional<UUID>,
    val entityType: EntityType,
    val position: Vector3d,
    val pitch: Float,
    val yaw: Float,
    val headYaw: Float,
    val data: Int,
    val velocity: Optional<Vector3d>,
) : PacketWrapper<WrapperPlayServerSpawnEntity>(PacketType.Play.Server.SPAWN_ENTITY) {
    private constructor(w: WrapperPlayServerSpawnEntity) :
        this(w.entityId, w.uuid, w.entityType, w.position, w.pitch, w.yaw, w.headYaw, w.data, w.velocity)

    /**
     * Copies the fields of a wrapper already held as the event's packet, unlike PacketEvents,
     * which decodes the packet's bytes; any other packet type throws a cast exception.
     */
    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerSpawnEntity)
}

class WrapperPlayServerEntityMetadata(val entityId: Int, val entityMetadata: List<EntityData<*>>) :
    PacketWrapper<WrapperPlayServerEntityMetadata>(PacketType.Play.Server.ENTITY_METADATA)

class WrapperPlayServerDestroyEntities(vararg val entityIds: Int) :
    PacketWrapper<WrapperPlayServerDestroyEntities>(PacketType.Play.Server.DESTROY_ENTITIES) {
    /**
     * Also reads the ids from a wrapper held as the event's packet, not from the packet's bytes.
     */
    constructor(event: PacketSendEvent) : this(*(event.packet as WrapperPlayServerDestroyEntities).entityIds)
}

class WrapperPlayServerSetPassengers(val entityId: Int, val passengers: IntArray) :
    PacketWrapper<WrapperPlayServerSetPassengers>(PacketType.Play.Server.SET_PASSENGERS) {
    private constructor(w: WrapperPlayServerSetPassengers) : this(w.entityId, w.passengers)

    constructor(event: PacketSendEvent) : this(event.packet as WrapperPlayServerSetPassengers)
}

class WrapperPlayServerUpdateAttributes(val entityId: Int, val properties: List<Property>) :
    PacketWrapper<WrapperPlayServerUpdateAttributes>(PacketType.Play.Server.UPDATE_ATTRIBUTES) {
    class Property(val attribute: Attribute, val value: Double, val modifiers: List<Any>)
}
