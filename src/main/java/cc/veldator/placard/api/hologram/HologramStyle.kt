/*
 * Display settings for a hologram, all defaulted, so HologramStyle() gives centered, unscaled,
 * untranslated text at full opacity without shadow.
 */
package cc.veldator.placard.api.hologram

data class HologramStyle(
    val billboard: String = "CENTER",
    val alignment: String = "CENTER",
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val scaleZ: Float = 1f,
    val translationX: Float = 0f,
    val translationY: Float = 0f,
    val translationZ: Float = 0f,
    val backgroundColor: Int = 0x40000000,
    val textOpacity: Int = 255,
    val lineWidth: Int = 200,
    val shadow: Boolean = false,
    val seeThrough: Boolean = false,
    val defaultBackground: Boolean = false
)
