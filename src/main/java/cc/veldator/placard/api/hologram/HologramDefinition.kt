/*
 * Immutable value for one hologram: id, source, nullable location and lines must be given, while
 * view distance defaults to 48.0 and the rest to defaults or empty.
 */
package cc.veldator.placard.api.hologram

import cc.veldator.placard.api.condition.Condition

data class HologramDefinition(
    val id: String,
    val source: HologramSource,
    val location: HologramLocation?,
    val lines: List<String>,
    val viewDistance: Double = 48.0,
    val condition: Condition? = null,
    val conditionExpression: String? = null,
    val style: HologramStyle = HologramStyle(),
    val clickActions: List<String> = emptyList()
)
