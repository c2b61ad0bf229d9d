package cc.veldator.placard.api.text

import cc.veldator.placard.api.viewer.ViewerSession
import java.util.UUID

/** Environment for rendering a template. */
data class RenderContext(
    val viewer: ViewerSession,
    /** Tick at which rendering takes place. */
    val tick: Long,
    /** Target entity UUID, if any. */
    val targetUuid: UUID? = null,
)
