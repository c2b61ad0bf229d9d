/* Stand-in for PacketEvents' entity interaction packet from the client: a plain holder, also built from a PacketReceiveEvent. */
package com.github.retrooper.packetevents.wrapper.play.client

import com.github.retrooper.packetevents.event.PacketReceiveEvent
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.player.InteractionHand
import com.github.retrooper.packetevents.wrapper.PacketWrapper

class WrapperPlayClientInteractEntity(val entityId: Int, val action: InteractAction, val hand: InteractionHand) :
    PacketWrapper<WrapperPlayClientInteractEntity>(PacketType.Play.Client.INTERACT_ENTITY) {
    private constructor(w: WrapperPlayClientInteractEntity) : this(w.entityId, w.action, w.hand)

    constructor(event: PacketReceiveEvent) : this(event.packet as WrapperPlayClientInteractEntity)

    enum class InteractAction { INTERACT, ATTACK, INTERACT_AT }
}
