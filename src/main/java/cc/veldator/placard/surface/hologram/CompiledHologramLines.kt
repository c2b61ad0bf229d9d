/*
 * Bundles a raw line list's compiled templates, an all-static flag, the cache generation they came
 * from, and a lazily filled joined component.
 */
package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.text.Template
import net.kyori.adventure.text.Component

public class CompiledHologramLines(
    public val templates: Array<Template>,
    public val allStatic: Boolean,
    public val generation: Long,
    @kotlin.concurrent.Volatile
    public var staticComponent: Component? = null
)
