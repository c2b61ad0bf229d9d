/*
 * Holds the styled lines, version label, hover lines and optional icon for maintenance mode; every
 * field has a default, so a partly filled config still gives complete text.
 */
package cc.veldator.placard.paper

data class MotdMaintenanceConfig(
    val line1: String = "<center><red><bold>MAINTENANCE MODE</bold></red></center>",
    val line2: String = "<center><gray>We will be back shortly.</gray></center>",
    val versionText: String = "<red>Maintenance</red>",
    val hover: List<String> = listOf(
        "<red><bold>Server Maintenance</bold></red>",
        "<gray>Please check back soon."
    ),
    val icon: String? = null
)
