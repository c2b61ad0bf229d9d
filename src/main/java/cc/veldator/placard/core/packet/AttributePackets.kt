package cc.veldator.placard.core.packet

import java.util.UUID

/**
 * Sends per-entity attribute modifications.
 */
interface AttributePackets {

    /**
     * Sets the `attributeKey` attribute on [entityId] to [value] for [viewer].
     */
    fun sendEntityAttribute(viewer: UUID, entityId: Int, attributeKey: String, value: Double)
}
