/*
 * Holds default hex color strings for primary, secondary and error messages.
 */
package cc.veldator.placard.core.config

public data class MessageColors(
    val primary: String = "#8fa8ff",
    val secondary: String = "#9ad1c4",
    val error: String = "#e58b8b",
)
