/*
 * Mutable builder for one hologram. PlacardDsl.hologram runs the user block on it, then calls
 * build and registers the result. Fields keep their defaults unless the block changes them.
 */
package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.Placard
import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle

@PlacardDslMarker
class HologramDsl(private val id: String, private val placard: Placard) {
    /**
     * Stays null unless set here or through location(); build passes it on unchanged.
     */
    var location: HologramLocation? = null
    var viewDistance: Double = 48.0
    var condition: Condition? = null
    var style: HologramStyle = HologramStyle()
    private val lineList = mutableListOf<String>()
    private val actionList = mutableListOf<String>()

    fun location(world: String, x: Double, y: Double, z: Double, yaw: Float = 0f, pitch: Float = 0f) {
        location = HologramLocation(world, x, y, z, yaw, pitch)
    }

    fun line(text: String) { lineList.add(text) }

    fun lines(vararg texts: String) { lineList.addAll(texts) }

    /**
     * Parses right away through the condition registry and overwrites condition, so whichever of
     * this call or a direct assignment comes last wins.
     */
    fun conditionExpression(expression: String) {
        condition = placard.conditions.parse(expression)
    }

    fun clickAction(rawAction: String) { actionList.add(rawAction) }

    /**
     * Seeds the style builder with the current style, so repeated style blocks stack their changes
     * instead of resetting to defaults.
     */
    fun style(block: HologramStyleDsl.() -> Unit) {
        val dsl = HologramStyleDsl(style)
        dsl.block()
        style = dsl.build()
    }

    /**
     * Copies both lists, so later line or clickAction calls do not change a definition already
     * built. The source is always HologramSource.API.
     */
    fun build(): HologramDefinition = HologramDefinition(
        id = id,
        source = HologramSource.API,
        location = location,
        lines = lineList.toList(),
        viewDistance = viewDistance,
        condition = condition,
        style = style,
        clickActions = actionList.toList(),
    )
}
