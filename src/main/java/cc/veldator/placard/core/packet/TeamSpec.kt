package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

/**
 * Body of a scoreboard-team packet.
 */
data class TeamSpec(
    val name: String,
    val action: TeamAction,
    val displayName: Component? = null,
    val prefix: Component? = null,
    val suffix: Component? = null,
    val visibility: NameTagVisibility = NameTagVisibility.ALWAYS,
    val collision: CollisionRule = CollisionRule.ALWAYS,
    val entries: List<String> = emptyList(),
)
