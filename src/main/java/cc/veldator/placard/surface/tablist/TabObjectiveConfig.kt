/*
 * Builds a tab-list objective setting from a configuration section, filling each missing key with
 * a default, and returns null when the section is absent or has enabled set to false.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.packet.ObjectiveRenderType
import org.spongepowered.configurate.ConfigurationNode

data class TabObjectiveConfig(
    val condition: Condition = Condition { true },
    val value: String = "<ph:ping>",
    val numberFormat: String = "default",
    val renderType: ObjectiveRenderType = ObjectiveRenderType.INTEGER,
) {
    companion object {
        fun parse(
            node: ConfigurationNode,
            conditions: ConditionRegistryImpl? = null,
        ): TabObjectiveConfig? {
            if (node.virtual()) return null
            if (!node.node("enabled").getBoolean(true)) return null

            val condExpr = node.node("condition").getString("true") ?: "true"
            // The value key wins over number; if neither is set, the ping placeholder is used.
            val value = node.node("value").getString()
                ?: node.node("number").getString()
                ?: "<ph:ping>"
            val fancyValue = node.node("fancy-value").getString()?.trim()
                ?: node.node("fancy-display").getString()?.trim().orEmpty()
            val rawNumberFormat = node.node("number-format").getString()?.trim().orEmpty()
            // Priority runs number-format, then fancy text, then default; for example, fancy-value
            // "X" with no number-format gives "fixed:X".
            val numberFormat = when {
                rawNumberFormat.isNotEmpty() -> rawNumberFormat
                fancyValue.isNotEmpty() -> "fixed:$fancyValue"
                else -> "default"
            }
            val renderTypeStr = node.node("render-type").getString("INTEGER") ?: "INTEGER"
            // The name is matched trimmed and case-insensitively, and any unknown name falls back
            // to INTEGER.
            val renderType = ObjectiveRenderType.entries.firstOrNull {
                it.name.equals(renderTypeStr.trim(), ignoreCase = true)
            } ?: ObjectiveRenderType.INTEGER
            // With no registry, or when parsing yields null, the condition always passes.
            val condition: Condition = conditions?.parse(condExpr) ?: Condition { true }

            return TabObjectiveConfig(condition, value, numberFormat, renderType)
        }
    }
}
