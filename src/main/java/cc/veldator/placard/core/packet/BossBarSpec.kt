/*
 * Holds everything add needs for one boss bar; flags default to an empty set.
 */
package cc.veldator.placard.core.packet

import java.util.UUID

import net.kyori.adventure.text.Component

data class BossBarSpec(
    val uuid: UUID,
    val title: Component,
    val progress: Float,
    val color: BossBarColor,
    val overlay: BossBarOverlay,
    val flags: Set<BossBarFlag> = emptySet(),
)
