/*
 * Turns hologram definitions into text components and display metadata. compiled caches templates
 * per raw line list; the cache is bounded at 512 entries and goes stale through a generation
 * counter that clearCaches bumps. renderInitial does a first render and, for all-static lines,
 * stores the joined component on the shared compiled entry. renderLines re-renders against a
 * SpawnedHologram's held state and returns its previous text when no line's component changed by
 * identity. The remaining methods map style to metadata, size the interaction box and parse click
 * actions.
 */
package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.BillboardMode
import cc.veldator.placard.core.packet.DisplayMetadata
import cc.veldator.placard.core.packet.MetadataEntry
import cc.veldator.placard.core.packet.TextAlignment
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration

public class HologramRenderer(
    private val engine: PlacardEngine
) {
    /**
     * Keyed by the raw line list's content; there is no per-entry eviction, since compiled() drops
     * the whole map once it reaches 512 entries.
     */
    private val compiledCache = ConcurrentHashMap<List<String>, CompiledHologramLines>()

    /**
     * Bumped by clearCaches; any cached entry or held compiled state stamped with an earlier
     * generation counts as stale.
     */
    @Volatile
    private var cacheGeneration: Long = 0L

    public fun clearCaches() {
        // The bump comes before the clear, so an entry that a concurrent compile stamps with the
        // old generation is rejected on its next lookup even if it lands after the clear.
        cacheGeneration = cacheGeneration + 1L
        compiledCache.clear()
    }

    public fun compiled(rawLines: List<String>): CompiledHologramLines {
        // Read once up front so the new entry carries the generation it was compiled under.
        val gen = cacheGeneration
        val cached = compiledCache[rawLines]
        if (cached != null && cached.generation == gen) return cached
        // The bound drops the whole map at 512 entries, so every list recompiles on its next
        // access.
        if (compiledCache.size >= 512) compiledCache.clear()
        val templates = Array(rawLines.size) { engine.templates.compile(rawLines[it]) }
        val allStatic = templates.all { it.isStatic }
        val entry = CompiledHologramLines(templates, allStatic, gen)
        // If another thread stored an entry of this generation or a later one first, it wins so
        // callers share one instance and its staticComponent; an older entry is replaced.
        return compiledCache.merge(rawLines, entry) { existing, fresh ->
            if (existing.generation >= fresh.generation) existing else fresh
        }!!
    }

    public fun renderInitial(def: HologramDefinition, ctx: RenderContext): InitialHologramRender {
        val rawLines = def.lines
        // An empty definition yields an empty component with no compiled entry and no per-line
        // parts.
        if (rawLines.isEmpty()) {
            return InitialHologramRender(Component.empty(), null, emptyArray())
        }
        val c = compiled(rawLines)
        // For an all-static entry, the first joined result is stored on the shared entry and
        // returned for any later context, with no per-line parts kept.
        if (c.allStatic) {
            c.staticComponent?.let { static ->
                return InitialHologramRender(static, c, emptyArray())
            }
            val joined = joinRendered(c.templates, ctx, null)
            c.staticComponent = joined
            return InitialHologramRender(joined, c, emptyArray())
        }
        // Dynamic lines also hand back each line's component so later renderLines calls can diff
        // against them.
        val parts = arrayOfNulls<Component>(c.templates.size)
        val joined = joinRendered(c.templates, ctx, parts)
        return InitialHologramRender(joined, c, parts)
    }

    private fun joinRendered(
        templates: Array<Template>,
        ctx: RenderContext,
        partsOut: Array<Component?>?
    ): Component {
        // A single line is returned as rendered, with no join around it.
        if (templates.size == 1) {
            val one = templates[0].render(ctx)
            if (partsOut != null) partsOut[0] = one
            return one
        }
        val acc = ArrayList<Component>(templates.size)
        for ((i, t) in templates.withIndex()) {
            val c = t.render(ctx)
            // partsOut is null on the static path, where per-line components are not kept.
            partsOut?.set(i, c)
            acc.add(c)
        }
        return Component.join(JoinConfiguration.newlines(), acc)
    }

    internal fun renderLines(
        def: HologramDefinition,
        ctx: RenderContext,
        existing: SpawnedHologram?
    ): Component {
        val rawLines = def.lines
        // Lines added back later are compiled and rendered afresh, not matched against the ones
        // shown before the list was emptied.
        if (rawLines.isEmpty()) return Component.empty().also { existing?.compiled = null }
        val gen = cacheGeneration

        // No spawned state to diff against: render every line from scratch.
        if (existing == null) {
            val ts = compiled(rawLines).templates
            if (ts.size == 1) {
                return ts[0].render(ctx)
            }
            val list = ArrayList<Component>(ts.size)
            for (t in ts) list.add(t.render(ctx))
            return Component.join(JoinConfiguration.newlines(), list)
        }

        // If we've already rendered with the same raw lines instance and everything is static,
        // avoid re-running compiled() and return the existing Component immediately.
        val cachedComp = existing.compiled
        if (cachedComp != null
            && cachedComp.generation == gen
            && existing.lastRawLines === rawLines
            && cachedComp.allStatic
        ) {
            return existing.lastText
        }

        val templates: Array<Template>
        val lastRaw = existing.lastRawLines
        // A content-equal list still reuses the held templates without a cache lookup, once
        // per-line components are held for them (a static first render holds none).
        if (cachedComp != null
            && cachedComp.generation == gen
            && (lastRaw === rawLines || lastRaw == rawLines)
            && existing.lastLineComponents.size == cachedComp.templates.size
        ) {
            templates = cachedComp.templates
        } else {
            // Otherwise the held state is replaced: a new compiled entry and raw list, and a
            // per-line array that is all null, so every line counts as changed below.
            val fresh = compiled(rawLines)
            existing.lastRawLines = rawLines
            existing.compiled = fresh
            // For example, going from 3 lines to 4 allocates a new 4-slot array, while staying at
            // 3 reuses the array with every slot nulled.
            if (existing.lastLineComponents.size != rawLines.size) {
                existing.lastLineComponents = arrayOfNulls(rawLines.size)
            } else {
                java.util.Arrays.fill(existing.lastLineComponents, null)
            }
            templates = fresh.templates
        }

        // Lines are compared by reference, so a line counts as unchanged only when its template
        // returns the very same Component instance.
        val lastParts = existing.lastLineComponents
        if (templates.size == 1) {
            val nc = templates[0].render(ctx)
            // A single line's component is the whole text, so an identical instance returns the
            // held text.
            if (lastParts[0] === nc) return existing.lastText
            lastParts[0] = nc
            return nc
        }
        var dirty = false
        for (i in templates.indices) {
            val nc = templates[i].render(ctx)
            if (lastParts[i] !== nc) {
                lastParts[i] = nc
                dirty = true
            }
        }
        // With no changed slot, the held text is returned without joining again.
        if (!dirty) return existing.lastText
        val slice = ArrayList<Component>(templates.size)
        // Every slot was either assigned in the loop above or already held that same instance, so
        // the empty fallback only satisfies the nullable type.
        for (i in templates.indices) slice.add(lastParts[i] ?: Component.empty())
        return Component.join(JoinConfiguration.newlines(), slice)
    }

    public fun buildMetadata(
        text: Component,
        style: HologramStyle,
        viewDistance: Double,
    ): List<MetadataEntry> {
        // The billboard name matches case-insensitively, and any unmatched name falls back to
        // CENTER.
        val billboard = BillboardMode.entries.firstOrNull {
            it.name.equals(style.billboard, ignoreCase = true)
        } ?: BillboardMode.CENTER
        // Opacity is clamped to 0..255 before the byte conversion, so 255 becomes byte -1. The
        // view range is the distance divided by 64, so 48.0 gives 0.75.
        return DisplayMetadata.textDisplay(
            text = text,
            billboard = billboard,
            translationX = style.translationX,
            translationY = style.translationY,
            translationZ = style.translationZ,
            scaleX = style.scaleX,
            scaleY = style.scaleY,
            scaleZ = style.scaleZ,
            lineWidth = style.lineWidth,
            backgroundColor = style.backgroundColor,
            textOpacity = style.textOpacity.coerceIn(0, 255).toByte(),
            shadow = style.shadow,
            seeThrough = style.seeThrough,
            defaultBackground = style.defaultBackground,
            alignment = TextAlignment.entries.firstOrNull {
                // Alignment likewise falls back to CENTER when no entry name matches.
                it.name.equals(style.alignment, ignoreCase = true)
            } ?: TextAlignment.CENTER,
            viewRange = (viewDistance / 64.0).toFloat(),
        )
    }

    public fun interactionWidth(def: HologramDefinition): Float {
        // Width is 1.5 times scaleX, with scaleX floored at 0.1: scaleX 2.0 gives 3.0, and scaleX
        // 0 gives 0.15.
        return 1.5f * def.style.scaleX.coerceAtLeast(0.1f)
    }

    public fun interactionHeight(def: HologramDefinition): Float {
        // Height is 0.35 per line times scaleY (floored at 0.1). Zero lines still count as one,
        // and 4 lines at scale 1 give 1.4.
        val lines = def.lines.size.coerceAtLeast(1).toFloat()
        return 0.35f * lines * def.style.scaleY.coerceAtLeast(0.1f)
    }

    /**
     * Splits "[action] payload" into a lowercased id and a trimmed payload, so " [Msg] hi " gives
     * ("msg", "hi"); input without a leading bracket gives null.
     */
    public fun parseClickAction(raw: String): Pair<String, String>? {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("[")) return null
        val close = trimmed.indexOf(']')
        // close <= 1 rejects a missing closing bracket (-1) and an empty "[]"; an id of only
        // spaces is caught after trimming.
        if (close <= 1) return null
        val actionId = trimmed.substring(1, close).trim().lowercase()
        if (actionId.isEmpty()) return null
        val payload = trimmed.substring(close + 1).trim()
        return actionId to payload
    }
}
