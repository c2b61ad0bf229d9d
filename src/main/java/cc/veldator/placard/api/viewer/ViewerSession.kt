/*
 * Exposes a viewer's identity, capabilities, active profile and optional profile override, plus
 * hooks to check surface enablement, mark surfaces dirty and track entity IDs.
 */
package cc.veldator.placard.api.viewer

import cc.veldator.placard.api.profile.Profile
import java.util.UUID

/**
 * Per-viewer state aggregator.
 */
public interface ViewerSession {

    public val uuid: UUID

    public val name: String

    public val capabilities: ViewerCapabilities

    public val activeProfile: Profile?

    public val profileOverride: String?

    /** The active profile's priority, 0 without one. */
    public val profilePriority: Int get() = activeProfile?.priority ?: 0

    public fun isSurfaceEnabled(surfaceId: String): Boolean

    public fun markDirty(surfaceId: String)

    public fun trackEntity(entityId: Int)

    public fun untrackEntity(entityId: Int)
}
