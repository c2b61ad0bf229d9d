/*
 * Turns the `bossbar` section of the configuration into an ordered list of bar definitions, or
 * into null when the surface is switched off. `parse` chooses between the multi-bar `bars` map and
 * the single-bar form that sits at the section root. Each bar then goes through `parseBar`, which
 * reads its keys with fallbacks and aliases and compiles its condition through the registry.
 * `parseFlags` combines the named flag list with the boolean shortcut keys.
 */
package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.packet.BossBarFlag
import org.spongepowered.configurate.ConfigurationNode

/**
 * Config section for the `bossbar` surface.
 *
 * ```yaml
 * surfaces:
 *   bossbar:
 *     enabled: true
 *     # Either single-instance (`text:` top-level) or multi-instance (`bars:` map).
 *     text: "<yellow>Welcome to <green><server></green>!"
 *     color: PURPLE
 *     overlay: PROGRESS
 *     progress: <1.0>
 *     flags:
 *       - DARKEN_SKY
 *       - PLAY_BOSS_MUSIC
 *
 *     # Multi-instance:
 *     bars:
 *       tutorial:
 *         priority: 100
 *         condition: <tutorial>
 *         text: "Tutorial"
 *         color: BLUE
 * ```
 */
data class BossbarConfig(val bars: List<BossbarDefinition> = emptyList()) : SurfaceConfig {

    override val surfaceId: String = "bossbar"

    companion object {
        fun parse(node: ConfigurationNode, conditions: ConditionRegistryImpl): BossbarConfig? {
            // `enabled` defaults to true, so a missing key counts as enabled; only an explicit
            // false gives null rather than an empty config.
            if (!node.node("enabled").getBoolean(true)) return null
            val barsNode = node.node("bars")
            // A `bars` map takes precedence, so any root-level `text` is ignored once `bars` is
            // present as a map.
            if (!barsNode.virtual() && barsNode.isMap) {
                val bars = barsNode.childrenMap().map { (k, child) ->
                    parseBar(k.toString(), child, conditions)
                }.sortedByDescending { it.priority }
                return BossbarConfig(bars = bars)
            }
            // Single-bar form: text/progress/color/overlay/flags live directly under surface root.
            if (node.node("text").virtual() && node.node("title").virtual()) {
                return BossbarConfig(bars = emptyList())
            }
            // The root node itself becomes one bar with id "default", so a root-level `priority`
            // or `condition` is read here too.
            return BossbarConfig(listOf(parseBar("default", node, conditions)))
        }

        private fun parseBar(
            id: String,
            node: ConfigurationNode,
            conditions: ConditionRegistryImpl,
        ): BossbarDefinition {
            val priority = node.node("priority").getInt(0)
            // A missing condition becomes the expression "true".
            val condExpr = node.node("condition").getString("true") ?: "true"
            // Falls back to the `title` key.
            val text = node.node("text").getString()
                ?: node.node("title").getString()
                ?: ""
            // Progress stays a raw string with the default "1.0"; color and overlay are likewise
            // kept as names and are not checked here.
            val progress = node.node("progress").getString() ?: "1.0"
            val color = node.node("color").getString("PURPLE") ?: "PURPLE"
            // `style` accepted as alias for `overlay`.
            val overlay = node.node("overlay").getString()
                ?: node.node("style").getString()
                ?: "PROGRESS"
            val flags = parseFlags(node)
            return BossbarDefinition(
                id = id,
                priority = priority,
                condition = conditions.parse(condExpr),
                text = text,
                progress = progress,
                color = color,
                overlay = overlay,
                flags = flags,
            )
        }

        private fun parseFlags(node: ConfigurationNode): Set<BossBarFlag> {
            val out = mutableSetOf<BossBarFlag>()
            val listNode = node.node("flags")
            // Flags are read only when `flags` is a list; a scalar value is ignored.
            if (!listNode.virtual() && listNode.isList) {
                // Names are trimmed and upper-cased, so " darken_sky " matches; aliases and
                // repeats collapse into one entry because the result is a set.
                listNode.getList(String::class.java, emptyList()).orEmpty().forEach { name ->
                    when (name.trim().uppercase()) {
                        // BossBarFlag enum names
                        "DARKEN_SCREEN" -> out.add(BossBarFlag.DARKEN_SCREEN)
                        "PLAY_BOSS_MUSIC" -> out.add(BossBarFlag.PLAY_BOSS_MUSIC)
                        "CREATE_WORLD_FOG" -> out.add(BossBarFlag.CREATE_WORLD_FOG)
                        // Aliases
                        "DARKEN_SKY" -> out.add(BossBarFlag.DARKEN_SCREEN)
                        "BOSS_MUSIC" -> out.add(BossBarFlag.PLAY_BOSS_MUSIC)
                        "CREATE_FOG", "FOG" -> out.add(BossBarFlag.CREATE_WORLD_FOG)
                        else -> { /* unknown names are ignored */ }
                    }
                }
            }
            // Boolean shortcuts: `darken-sky`, `play-boss-music`, `create-fog`.
            if (node.node("darken-sky").getBoolean(false)) out.add(BossBarFlag.DARKEN_SCREEN)
            if (node.node("play-boss-music").getBoolean(false)) out.add(BossBarFlag.PLAY_BOSS_MUSIC)
            if (node.node("create-fog").getBoolean(false)) out.add(BossBarFlag.CREATE_WORLD_FOG)
            return out
        }
    }
}
