/*
 * Immutable description of one sidebar layout; its priority, title, lines and number-format
 * defaults match SidebarConfig's fallbacks.
 */
package cc.veldator.placard.surface.sidebar

import cc.veldator.placard.api.condition.Condition

data class SidebarBoard(
    val id: String,
    val priority: Int = 0,
    val condition: Condition = Condition { true },
    val title: String = "<bold><aqua>Placard</aqua></bold>",
    val lines: List<String> = emptyList(),
    val numberFormat: String = "blank"
)
