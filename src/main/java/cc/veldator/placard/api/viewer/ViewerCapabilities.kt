package cc.veldator.placard.api.viewer

/**
 * Capabilities of a viewer's client.
 */
data class ViewerCapabilities(
    val protocolVersion: Int,
    val supportsObjectComponents: Boolean,
    val supportsDisplayEntities: Boolean,
    val supportsNumberFormat: Boolean,
    val supportsListOrder: Boolean,
    val supportsNameTagDistanceAttribute: Boolean,
)
