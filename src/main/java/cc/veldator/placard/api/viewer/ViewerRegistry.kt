package cc.veldator.placard.api.viewer

import java.util.UUID

/**
 * Read access to the viewer sessions.
 */
interface ViewerRegistry {
    /**
     * Returns null when no session is registered for the given UUID.
     */
    operator fun get(uuid: UUID): ViewerSession?

    fun all(): Collection<ViewerSession>
}
