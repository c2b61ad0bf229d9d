/*
 * Describes one objective change; number format and render type default to Default and INTEGER.
 */
package cc.veldator.placard.core.packet

import net.kyori.adventure.text.Component

data class ObjectiveSpec(
    val name: String,
    val action: ObjectiveAction,
    val displayName: Component,
    val numberFormat: ScoreNumberFormat = ScoreNumberFormat.Default,
    val renderType: ObjectiveRenderType = ObjectiveRenderType.INTEGER,
)
