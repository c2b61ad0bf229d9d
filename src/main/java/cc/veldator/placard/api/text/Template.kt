package cc.veldator.placard.api.text

import net.kyori.adventure.text.Component

/** A compiled formatted text template. */
interface Template {
    /** Original source string. */
    val raw: String

    /** True when the template's output does not change between renders. */
    val isStatic: Boolean

    /**
     * When [isStatic] is true, the output is the same for every [context].
     */
    fun render(
        context: RenderContext,
    ): Component
}
