/*
 * Declares the per-viewer lifecycle hooks a render surface receives: join, quit, respawn, profile
 * change and a per-viewer tick.
 */
package cc.veldator.placard.api.surface

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.viewer.ViewerSession

/**
 * A render surface driven per viewer.
 */
public interface Surface {

    public val id: String

    public fun onViewerJoin(viewer: ViewerSession)

    public fun onViewerQuit(viewer: ViewerSession)

    /**
     * Respawn does nothing unless an implementation overrides it.
     */
    public fun onViewerRespawn(viewer: ViewerSession) = Unit

    public fun onProfileChange(viewer: ViewerSession, profile: Profile?)

    public fun tick(viewer: ViewerSession)
}
