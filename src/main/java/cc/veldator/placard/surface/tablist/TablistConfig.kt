/*
 * Turns a tablist configuration node into settings and caches the header and footer compiled as
 * templates. `parse` reads each key with a fallback default, returns null when the surface is
 * disabled, and hands the objective and layouts sections to their own parsers.
 * `compiledHeaderFooter` compiles lazily and keeps one result per engine in a volatile field, so
 * no lock is taken.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.surface.SurfaceConfig
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.text.TemplateEngine
import org.spongepowered.configurate.ConfigurationNode

/**
 * Configuration payload for the tablist surface.
 *
 * When `enabled: false`, [parse] returns null.
 */
data class TablistConfig(
    val header: List<String> = emptyList(),
    val footer: List<String> = emptyList(),
    val playerFormat: String = "<ph:player_name>",
    val sortMode: TabSortMode = TabSortMode.NONE,
    val sortPlaceholder: String = "",
    val objective: TabObjectiveConfig? = null,
    val layouts: List<TabLayoutConfig> = emptyList(),
) : SurfaceConfig {

    /**
     * Declared in the body, not the constructor, so neither this nor the cache takes part in
     * equals or hashCode, and a `copy` starts with an empty cache.
     */
    override val surfaceId: String = "tablist"

    /** Null until [header] and [footer] are first compiled against a [TemplateEngine] instance. */
    @Volatile
    private var compiledTemplates: CompiledHeaderFooter? = null

    /** Returns [header] and [footer] compiled for [templates]; re-compiles when the engine changes. */
    internal fun compiledHeaderFooter(templates: TemplateEngine): CompiledHeaderFooter {
        // Reading the field once means the check and the return use the same snapshot; two
        // concurrent callers may both compile, and the later write just replaces the cache.
        val current = compiledTemplates
        // Identity comparison, so any other engine instance forces recompilation.
        if (current != null && current.engine === templates) return current
        return CompiledHeaderFooter(
            engine = templates,
            header = Array(header.size) { templates.compile(header[it]) },
            footer = Array(footer.size) { templates.compile(footer[it]) },
        ).also { compiledTemplates = it }
    }

    /** Pre-compiled header and footer lines for one [TemplateEngine] instance. */
    internal class CompiledHeaderFooter(
        val engine: TemplateEngine,
        val header: Array<Template>,
        val footer: Array<Template>,
    )

    companion object {
        /** Returns null if `enabled: false`; an unknown sort mode falls back to [TabSortMode.NONE]. */
        fun parse(node: ConfigurationNode, conditions: ConditionRegistryImpl? = null): TablistConfig? {
            // A missing `enabled` key counts as true.
            if (!node.node("enabled").getBoolean(true)) return null

            val header = node.node("header").getList(String::class.java, emptyList<String>()).orEmpty()
            val footer = node.node("footer").getList(String::class.java, emptyList<String>()).orEmpty()
            // The elvis keeps the default even if the node yields null.
            val format = node.node("player-format").getString("<ph:player_name>") ?: "<ph:player_name>"
            val sortStr = node.node("sort-mode").getString("NONE") ?: "NONE"
            // Matching ignores case, so "none" selects NONE, while an unmatched string such as
            // "bogus" falls back to NONE.
            val sortMode = TabSortMode.entries
                .firstOrNull { it.name.equals(sortStr, ignoreCase = true) } ?: TabSortMode.NONE
            val sortPh = node.node("sort-placeholder").getString("") ?: ""
            // The conditions registry may be null here; it is passed on as is.
            val objective = TabObjectiveConfig.parse(node.node("objective"), conditions)
            val layouts = TabLayoutConfig.parseAll(node.node("layouts"), conditions)

            return TablistConfig(
                header = header,
                footer = footer,
                playerFormat = format,
                sortMode = sortMode,
                sortPlaceholder = sortPh,
                objective = objective,
                layouts = layouts,
            )
        }
    }
}
