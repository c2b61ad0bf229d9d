/*
 * Holds one profile's id, priority, condition expression and its configuration node.
 */
package cc.veldator.placard.core.config

import org.spongepowered.configurate.ConfigurationNode

public data class LoadedProfileData(
    val id: String,
    val priority: Int,
    val conditionExpression: String,
    val rawNode: ConfigurationNode,
)
