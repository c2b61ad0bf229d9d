/*
 * Describes one MOTD option: two lines, a weight defaulting to 1, and optional hover, icon and
 * version.
 */
package cc.veldator.placard.paper

data class MotdEntry(
    val line1: String = "",
    val line2: String = "",
    val weight: Int = 1,
    val hover: List<String>? = null,
    val icon: String? = null,
    val version: MotdVersionConfig? = null
)
