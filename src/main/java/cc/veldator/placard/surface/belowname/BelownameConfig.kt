/*
 * Holds the belowname surface settings and builds them from a configuration node, filling each
 * missing key with a default. parse returns null when the surface is disabled. Otherwise it turns
 * the condition expression into a Condition through the registry and picks one number-format
 * string from several keys.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import org.spongepowered.configurate.ConfigurationNode

/**
 * belowname 位面持有的配置。
 *
 * - [condition]:   可见性谓词
 * - [number]:      显示的数字来源
 * - [text]:        显示在玩家头顶的标题
 * - [numberFormat]: ScoreNumberFormat 规范串
 *     (如 `default`)
 */
data class BelownameConfig(
    val condition: Condition = Condition { true },
    val number: String = "<ph:health>",
    val text: String = "<red>HP</red>",
    val numberFormat: String = DEFAULT_NUMBER_FORMAT,
) : SurfaceConfig {
    override val surfaceId: String = "belowname"

    companion object {
        /**
         * 解析 `surfaces.belowname` 节点。
         *
         * @return `enabled: false` 时为 `null`。
         */
        fun parse(node: ConfigurationNode, conditions: ConditionRegistryImpl): BelownameConfig? {
            // A missing "enabled" key counts as true, so the surface is turned off only by an
            // explicit false.
            if (!node.node("enabled").getBoolean(true)) return null
            val condExpr = node.node("condition").getString("true") ?: "true"
            val number = node.node("number").getString() ?: "<ph:health>"
            // "title" is read only when "text" is absent.
            val text = node.node("text").getString() ?: node.node("title").getString() ?: "<red>HP</red>"
            val fancyDisplay = node.node("fancy-display").getString()?.trim().orEmpty()
            val explicitNumberFormat = node.node("number-format").getString()?.trim().orEmpty()
            // Both keys are trimmed first, so a whitespace-only value counts as empty. Example:
            // with number-format blank and fancy-display "<gold>", the result is "fixed:<gold>". A
            // non-empty number-format always wins over fancy-display.
            val numberFormat = when {
                explicitNumberFormat.isNotEmpty() -> explicitNumberFormat
                fancyDisplay.isNotEmpty() -> "fixed:$fancyDisplay"
                else -> DEFAULT_NUMBER_FORMAT
            }
            return BelownameConfig(
                condition = conditions.parse(condExpr),
                number = number,
                text = text,
                numberFormat = numberFormat,
            )
        }

        private const val DEFAULT_NUMBER_FORMAT = "default"
    }
}
