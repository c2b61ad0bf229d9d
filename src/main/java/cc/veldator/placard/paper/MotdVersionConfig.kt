/*
 * Configures the version text; both enabled and forceShow default to off.
 */
package cc.veldator.placard.paper

data class MotdVersionConfig(
    val enabled: Boolean = false,
    val text: String = "<red>1.21.11 - 26.x</red>",
    val forceShow: Boolean = false
)
