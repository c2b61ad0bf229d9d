/*
 * Turns raw template strings into reusable Template objects, or renders one directly to an
 * Adventure Component.
 */
package cc.veldator.placard.api.text

import net.kyori.adventure.text.Component

/**
 * Compiles raw template strings into reusable [Template] instances.
 */
public interface TemplateCompiler {

    public fun compile(raw: String): Template

    public fun renderUncached(raw: String, context: RenderContext): Component
}
