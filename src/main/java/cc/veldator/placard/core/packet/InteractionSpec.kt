/*
 * Holds an interaction's IDs, x/y/z position and width/height; responsive defaults to true.
 */
package cc.veldator.placard.core.packet

import java.util.UUID

data class InteractionSpec(
    val entityId: EntityId,
    val uuid: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val width: Float,
    val height: Float,
    val responsive: Boolean = true,
)
