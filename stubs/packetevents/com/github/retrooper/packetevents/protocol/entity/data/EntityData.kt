/* Stand-in for PacketEvents' entity metadata: an indexed, typed value. */
package com.github.retrooper.packetevents.protocol.entity.data

import com.github.retrooper.packetevents.util.Vector3f
import net.kyori.adventure.text.Component

class EntityData<T>(val index: Int, val type: EntityDataType<T>, val value: T)

class EntityDataType<T>(val name: String) {
    override fun toString(): String = name
}

/**
 * Only six types are defined here; PacketEvents' EntityDataTypes has many more.
 */
object EntityDataTypes {
    @JvmField val BYTE = EntityDataType<Byte>("byte")
    @JvmField val INT = EntityDataType<Int>("int")
    @JvmField val FLOAT = EntityDataType<Float>("float")
    @JvmField val BOOLEAN = EntityDataType<Boolean>("boolean")
    @JvmField val ADV_COMPONENT = EntityDataType<Component>("component")
    @JvmField val VECTOR3F = EntityDataType<Vector3f>("vector3f")
}
