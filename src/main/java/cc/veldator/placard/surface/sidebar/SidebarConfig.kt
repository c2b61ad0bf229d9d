/*
 * Turns the sidebar section of a configuration node into a SidebarConfig with one or more boards.
 * parse returns null when the section is disabled. When a "boards" map is present, each child
 * becomes a board, highest priority first. Otherwise the whole section is read as one board with
 * id "default". parseBoard reads each key with a fallback and compiles the condition text through
 * the condition registry.
 */
package cc.veldator.placard.surface.sidebar

import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import org.spongepowered.configurate.ConfigurationNode

data class SidebarConfig(
    val boards: List<SidebarBoard> = emptyList()
) : SurfaceConfig {

    override val surfaceId = "sidebar"

    companion object {
        fun parse(node: ConfigurationNode, conditions: ConditionRegistryImpl): SidebarConfig? {
            // A missing "enabled" key counts as enabled; only an explicit false gives null.
            if (!node.node("enabled").getBoolean(true)) return null

            val boardsNode = node.node("boards")
            // Map keys become board ids; priorities 5 and 10 put the 10 board first, and ties keep
            // map order.
            if (!boardsNode.virtual() && boardsNode.isMap) {
                return SidebarConfig(
                    boards = boardsNode.childrenMap().map { (key, value) ->
                        parseBoard(key.toString(), value, conditions)
                    }.sortedByDescending { it.priority },
                )
            }

            // Flat layout: title, lines and the other keys sit directly on this node.
            val single = parseBoard("default", node, conditions)
            return SidebarConfig(boards = listOf(single))
        }

        private fun parseBoard(
            id: String,
            node: ConfigurationNode,
            conditions: ConditionRegistryImpl,
        ): SidebarBoard {
            val priority = node.node("priority").getInt(0)
            val conditionExpr = node.node("condition").getString("true") ?: "true"
            // A null string read here gives an empty title rather than the default.
            val title = node.node("title").getString("<bold><aqua>Placard</aqua></bold>") ?: ""
            val lines = node.node("lines").getList(String::class.java, emptyList<String>()) ?: emptyList()
            val numFmt = node.node("number-format").getString("blank") ?: "blank"
            return SidebarBoard(
                id = id, priority = priority,
                condition = conditions.parse(conditionExpr),
                title = title, lines = lines, numberFormat = numFmt
            )
        }
    }
}
