package cc.veldator.placard.api.surface

/**
 * Profile surface configuration.
 */
interface SurfaceConfig {
    /** Identifies the surface this value belongs to. */
    val surfaceId: String
}
