/*
 * Holds the settings for one nametag surface and builds them from a Configurate node, falling back
 * to a default for every missing, unknown or non-finite value. The raw line, prefix and suffix
 * strings are compiled lazily by compiled(), which caches one bundle per TemplateEngine instance
 * in a volatile field. That cache is declared in the class body, so it takes no part in equals,
 * hashCode or copy, and a copied config starts uncompiled.
 */
package cc.veldator.placard.surface.nametag

import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.core.packet.CollisionRule
import cc.veldator.placard.core.text.TemplateEngine
import org.spongepowered.configurate.ConfigurationNode

/**
 * Per-surface config for nametag surfaces.
 *
 * Parsed into this data class by [Companion.parse].
 *
 * Lines and prefix/suffix fields remain raw strings in this data class.  The [compiled]
 * accessor binds them to a [TemplateEngine] compile artefact.
 */
data class NametagConfig(
    val mode: NametagMode = NametagMode.DISPLAY,
    val lines: List<String> = listOf("<ph:player_name>"),
    val offsetX: Float = 0f,
    val offsetY: Float = 0.25f,
    val offsetZ: Float = 0f,
    val prefix: String = "",
    val suffix: String = "",
    val collision: CollisionRule = CollisionRule.ALWAYS,
    val hideWhenSneaking: Boolean = false,
) : SurfaceConfig {
    /**
     * Declared in the body rather than the constructor, so it is fixed for every instance and
     * never compared by the data-class equals.
     */
    override val surfaceId: String = "nametag"

    /**
     * Pre-compiled fast-path parallel to [lines] / [prefix] / [suffix].
     *
     * Null until first compiled against a [TemplateEngine] instance.
     * When the engine reference changes the cache is rebuilt whole-cloth.
     */
    @Volatile
    private var compiledTemplates: CompiledTemplates? = null

    /**
     * Returns the pre-compiled templates bound to [templates].  Re-compiles when
     * [templates] changes (identity compare).
     */
    internal fun compiled(templates: TemplateEngine): CompiledTemplates {
        // The volatile field is read once so the check and the return use the same snapshot; with
        // no lock, two threads may both compile and the last write wins, but each gets a bundle
        // bound to the engine it passed.
        val current = compiledTemplates
        if (current != null && current.engine === templates) return current
        // One Template per entry, in the same index order as lines; an empty lines list gives an
        // empty array.
        val compiledLines = Array(lines.size) { templates.compile(lines[it]) }
        return CompiledTemplates(
            engine = templates,
            lines = compiledLines,
            prefix = templates.compile(prefix),
            suffix = templates.compile(suffix),
        ).also { compiledTemplates = it }
    }

    /** Pre-compiled template bundle for one [TemplateEngine] instance. */
    internal class CompiledTemplates(
        val engine: TemplateEngine,
        val lines: Array<Template>,
        val prefix: Template,
        val suffix: Template,
    )

    companion object {
        fun parse(node: ConfigurationNode): NametagConfig? {
            // A missing enabled key counts as true, so only an explicit false disables the surface
            // and yields null.
            if (!node.node("enabled").getBoolean(true)) return null

            val modeStr = node.node("mode").getString("DISPLAY")
            // Matching ignores case, so "display" selects DISPLAY; an unknown or absent string
            // also falls back to DISPLAY.
            val mode = NametagMode.entries.firstOrNull {
                it.name.equals(modeStr, ignoreCase = true)
            } ?: NametagMode.DISPLAY

            val lines = node.node("lines").getList(String::class.java, listOf("<ph:player_name>"))
                ?: listOf("<ph:player_name>")

            val offsetNode = node.node("offset")
            // NaN or infinite values are replaced by the default, so a y of NaN becomes 0.25.
            val ox = offsetNode.node("x").getFloat(0f).takeIf { it.isFinite() } ?: 0f
            val oy = offsetNode.node("y").getFloat(0.25f).takeIf { it.isFinite() } ?: 0.25f
            val oz = offsetNode.node("z").getFloat(0f).takeIf { it.isFinite() } ?: 0f

            val prefix = node.node("prefix").getString("") ?: ""
            val suffix = node.node("suffix").getString("") ?: ""

            val collisionStr = node.node("collision").getString("ALWAYS")
            // Same case-insensitive lookup as mode; any unmatched value becomes ALWAYS.
            val collision = CollisionRule.entries.firstOrNull {
                it.name.equals(collisionStr, ignoreCase = true)
            } ?: CollisionRule.ALWAYS

            val hideSneak = node.node("hide-when-sneaking").getBoolean(false)

            return NametagConfig(
                mode = mode,
                lines = lines,
                offsetX = ox,
                offsetY = oy,
                offsetZ = oz,
                prefix = prefix,
                suffix = suffix,
                collision = collision,
                hideWhenSneaking = hideSneak,
            )
        }
    }
}
