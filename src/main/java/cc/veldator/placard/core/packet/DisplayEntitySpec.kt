/*
 * Describes a display entity to spawn: ids, kind, position, rotation defaulting to zero, and the
 * first metadata entries.
 */
package cc.veldator.placard.core.packet

import java.util.UUID

data class DisplayEntitySpec(
    val entityId: Int,
    val uuid: UUID,
    val kind: DisplayKind,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float = 0f,
    val pitch: Float = 0f,
    val metadata: List<MetadataEntry> = emptyList(),
)
