package cc.veldator.placard.api.placeholder

import cc.veldator.placard.api.viewer.ViewerSession

/** A Kotlin-native placeholder provider. */
interface PlaceholderProvider {
    /** Stable provider ID. */
    val id: String

    /** Data read affinity for this provider. */
    val affinity: ThreadAffinity

    /** Whether resolved output is viewer-specific. */
    val perViewer: Boolean get() = true

    /** Resolves this provider's value for [viewer] with [args], or null when there is none. */
    fun resolve(
        viewer: ViewerSession,
        args: String,
    ): PlaceholderValue?
}
