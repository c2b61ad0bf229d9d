/*
 * Supplies a tag resolver for audience and global placeholders, requested from the
 * MiniPlaceholders API on every resolverFor call.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.viewer.ViewerSession
import io.github.miniplaceholders.api.MiniPlaceholders
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

/**
 * Supplies the MiniPlaceholders audience and global resolver.
 */
class MiniPlaceholdersHook {
    fun resolverFor(viewer: ViewerSession): TagResolver =
        MiniPlaceholders.audienceGlobalPlaceholders()
}
