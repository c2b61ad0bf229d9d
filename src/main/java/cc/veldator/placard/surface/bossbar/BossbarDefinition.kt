package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.core.packet.BossBarFlag

/**
 * Single bossbar definition (text / progress / color / overlay / flags).
 */
data class BossbarDefinition(
    val id: String,
    val priority: Int = 0,
    val condition: Condition = Condition { true },
    val text: String = "",
    /** Tag expression for the bar's progress. */
    val progress: String = "1.0",
    /** Bar color name. */
    val color: String = "PURPLE",
    /** Bar overlay name. */
    val overlay: String = "PROGRESS",
    val flags: Set<BossBarFlag> = emptySet(),
)
