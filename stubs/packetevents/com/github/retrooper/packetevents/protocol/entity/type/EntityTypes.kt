/* Stand-in for PacketEvents' entity types: the ones spawned or watched here. */
package com.github.retrooper.packetevents.protocol.entity.type

class EntityType(val name: String) {
    override fun toString(): String = name
}

object EntityTypes {
    @JvmField val PLAYER = EntityType("player")
    @JvmField val TEXT_DISPLAY = EntityType("text_display")
    @JvmField val INTERACTION = EntityType("interaction")
}
