/*
 * Models typed metadata values keyed by index; being sealed, a `when` over the five variants can
 * be exhaustive.
 */
package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

sealed interface MetadataEntry {
    /**
     * Slot number that every variant sets through its own constructor.
     */
    val index: Int

    data class ByteVal(override val index: Int, val value: Byte) : MetadataEntry
    data class IntVal(override val index: Int, val value: Int) : MetadataEntry
    data class FloatVal(override val index: Int, val value: Float) : MetadataEntry
    data class ComponentVal(override val index: Int, val value: Component) : MetadataEntry
    /** Three float fields written to [index]. */
    data class Vector3Val(override val index: Int, val x: Float, val y: Float, val z: Float) : MetadataEntry
}
