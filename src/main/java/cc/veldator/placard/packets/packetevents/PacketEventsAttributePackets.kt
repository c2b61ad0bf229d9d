/*
 * Builds a PacketEvents update-attributes packet for one entity attribute and passes it to the
 * injected send function for one viewer; an attribute key that PacketEvents cannot resolve sends
 * nothing.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.core.packet.AttributePackets
import com.github.retrooper.packetevents.protocol.attribute.Attributes
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import java.util.UUID

/** Attribute packets via the shared PacketEvents send. */
class PacketEventsAttributePackets(
    private val send: (UUID, PacketWrapper<*>) -> Unit,
) : AttributePackets {
    override fun sendEntityAttribute(viewer: UUID, entityId: Int, attributeKey: String, value: Double) {
        // Unknown key; skip silently.
        val attr = Attributes.getByName(attributeKey) ?: return
        // The property holds the given value with an empty modifier list.
        val property = WrapperPlayServerUpdateAttributes.Property(attr, value, emptyList())
        // Each call sends its own packet carrying only this one property.
        send(viewer, WrapperPlayServerUpdateAttributes(entityId, listOf(property)))
    }
}
