package cc.veldator.placard.core.packet

import java.util.UUID

import net.kyori.adventure.text.Component

/** One changed entry in a player info update batch; only flagged fields are applied. */
data class TabPlayerUpdate(
    val target: UUID,
    val displayName: Component? = null,
    val updateDisplayName: Boolean = false,
    val listOrder: Int = 0,
    val updateListOrder: Boolean = false,
    val latency: Int = 0,
    val updateLatency: Boolean = false,
)
