/*
 * Mutable copy of a HologramStyle. Each var starts from the matching field of base, the block
 * edits them, and build creates a new immutable style. Fields the block does not touch keep the
 * base values.
 */
package cc.veldator.placard.api.dsl

import cc.veldator.placard.api.hologram.HologramStyle

@PlacardDslMarker
class HologramStyleDsl(base: HologramStyle = HologramStyle()) {
    var billboard: String = base.billboard
    var alignment: String = base.alignment
    var scaleX: Float = base.scaleX
    var scaleY: Float = base.scaleY
    var scaleZ: Float = base.scaleZ
    var translationX: Float = base.translationX
    var translationY: Float = base.translationY
    var translationZ: Float = base.translationZ
    var backgroundColor: Int = base.backgroundColor
    var textOpacity: Int = base.textOpacity
    var lineWidth: Int = base.lineWidth
    var shadow: Boolean = base.shadow
    var seeThrough: Boolean = base.seeThrough
    var defaultBackground: Boolean = base.defaultBackground

    /**
     * Sets all three axes at once, so scale(2f) gives 2, 2, 2.
     */
    fun scale(uniform: Float) { scaleX = uniform; scaleY = uniform; scaleZ = uniform }

    /**
     * Passes arguments by position, so this order must match the HologramStyle constructor's
     * parameter order.
     */
    fun build(): HologramStyle = HologramStyle(
        billboard, alignment, scaleX, scaleY, scaleZ,
        translationX, translationY, translationZ,
        backgroundColor, textOpacity, lineWidth,
        shadow, seeThrough, defaultBackground,
    )
}
