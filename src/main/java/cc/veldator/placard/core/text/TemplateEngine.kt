/*
 * Turns raw template strings into Template objects and caches them by raw text. Before compiling,
 * legacy ampersand codes may be converted and each %key% is rewritten as <ph:key>. Text with no
 * dynamic tags is deserialized once. Other text becomes a DynamicTemplate that re-renders per
 * context. When the dynamic text is one literal segment holding ph or anim tags, a MemoPlan lets
 * renderMemoized skip rendering while the placeholder values and frames match an earlier render.
 * This reuse happens per tick, per resolved value or per viewer. Every real render ends in
 * renderDynamic, which flattens segments to text and deserializes it with per-subject resolvers.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.text.TemplateCompiler
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import net.kyori.adventure.pointer.Pointered
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TemplateEngine(
    private val icons: IconRegistryImpl,
    private val animations: AnimationRegistryImpl,
    private val placeholders: PlaceholderRegistryImpl,
    private val conditions: ConditionRegistryImpl,
    private val skinResolver: SkinResolver,
    private val viewerLookup: (UUID) -> ViewerSession? = { null },
    private val allViewers: () -> Collection<ViewerSession> = { emptyList() },
    @Volatile var legacyAmpersandSupport: Boolean = true,
    @Volatile var headLoadingFallback: String = "<gray>[?]</gray>",
    @Volatile var audienceProvider: ((ViewerSession) -> Pointered?)? = null,
    @Volatile var extraTagResolver: ((ViewerSession) -> TagResolver?)? = null,
    maxCacheSize: Int = 2048,
) : TemplateCompiler {
    // Without virtual components a gradient or rainbow renders equal to its previous render, so
    // the surfaces' equality checks keep the earlier instance and send nothing new.
    private val miniMessage: MiniMessage = MiniMessage.builder().emitVirtuals(false).build()
    private val segmentParser = TemplateSegmentParser(conditions)
    // The settings are passed as lambdas, so the resolver reads the current value of each volatile
    // field on every build. Changing a field does not require a new resolver.
    private val tagResolver = TemplateTagResolver(
        miniMessage = miniMessage,
        icons = icons,
        animations = animations,
        placeholders = placeholders,
        skinResolver = skinResolver,
        allViewers = allViewers,
        legacyAmpersandSupport = { legacyAmpersandSupport },
        headLoadingFallback = { headLoadingFallback },
        extraTagResolver = { extraTagResolver },
    )

    // Small or negative limits are raised to 16, so a limit of 0 still allows 16 cached templates.
    private val maxCacheSize = maxCacheSize.coerceAtLeast(16)
    private val templateCache = ConcurrentHashMap<String, Template>(128)

    // Each cached template keeps the legacy and extra-resolver settings that were in force when it
    // was compiled. Calling clearCache makes later compiles pick up new settings.
    override fun compile(raw: String): Template {
        templateCache[raw]?.let { return it }
        val compiled = compileUncached(raw)
        // When the cache is full, every entry is dropped instead of evicting one. The size check
        // is not atomic with the insert, so concurrent callers can push the cache slightly past
        // the limit.
        if (templateCache.size >= this.maxCacheSize) {
            templateCache.clear()
        }
        // putIfAbsent makes concurrent compiles of the same text all return one instance. This
        // matters because a DynamicTemplate carries memo state that should be shared.
        val prior = templateCache.putIfAbsent(raw, compiled)
        return prior ?: compiled
    }

    // This builds a fresh template on each call, so no memo state carries over between calls.
    override fun renderUncached(raw: String, context: RenderContext): Component {
        return compileUncached(raw).render(context)
    }

    private fun compileUncached(raw: String): Template {
        val converted = if (legacyAmpersandSupport) LegacyToMiniMessage.convert(raw) else raw
        // For example, "Hi %player_name%" becomes "Hi <ph:player_name>", which DYNAMIC_HINT then
        // matches.
        val normalized = converted.replace(PERCENT_PLACEHOLDER) { "<ph:${it.groupValues[1]}>" }
        // Tags that look external, such as <foo_bar>, count as dynamic only while an extra tag
        // resolver is set.
        val hasDynamic = normalized.contains(DYNAMIC_HINT) ||
            (extraTagResolver != null && normalized.contains(EXTERNAL_TAG_HINT))
        if (!hasDynamic) {
            // The template keeps the original raw text, but its component is built from the
            // normalized text.
            return StaticTemplate(raw, miniMessage.deserialize(normalized))
        }
        // Segments are parsed before the percent rewrite, so `<cond:%x% > 1>` keeps its %x% form.
        val segments = rewritePercent(segmentParser.parse(converted))
        val memoPlan = buildMemoPlan(normalized, segments)
        return DynamicTemplate(raw, segments, this, memoPlan)
    }

    // This walks the segment tree recursively. A Conditional keeps its own fields through copy(),
    // and only its nested segments are rewritten.
    private fun rewritePercent(segments: List<TemplateSegment>): List<TemplateSegment> = segments.map { segment ->
        when (segment) {
            is TemplateSegment.Literal -> TemplateSegment.Literal(segment.text.replace(PERCENT_PLACEHOLDER) { "<ph:${it.groupValues[1]}>" })
            is TemplateSegment.Fallback -> TemplateSegment.Fallback(rewritePercent(segment.segments))
            is TemplateSegment.Conditional -> segment.copy(segments = rewritePercent(segment.segments))
        }
    }

    fun clearCache() {
        templateCache.clear()
    }

    // This drops only the per-viewer memo entries of cached templates. Value caches and global
    // entries are shared, so they stay.
    fun evictViewer(uuid: UUID) {
        for (t in templateCache.values) {
            if (t is DynamicTemplate) t.evictViewer(uuid)
        }
    }

    private class StaticTemplate(
        override val raw: String,
        private val cached: Component,
    ) : Template {
        override val isStatic: Boolean = true
        /**
         * The context is ignored, and every call returns the same Component instance.
         */
        override fun render(context: RenderContext): Component = cached
    }

    class DynamicTemplate(
        override val raw: String,
        private val segments: List<TemplateSegment>,
        private val engine: TemplateEngine,
        private val memoPlan: MemoPlan?,
    ) : Template {
        override val isStatic: Boolean = false

        @Volatile
        private var memoCache: ConcurrentHashMap<UUID, MemoEntry>? = null

        /**
         * This exists only when the plan has exactly one placeholder key and no animations, is not
         * a global candidate, and has no external tags. It is keyed by resolved value, so viewers
         * who see the same value share one component.
         */
        @Volatile
        var valueCache: ConcurrentHashMap<String, Component>? =
            if (memoPlan != null && !memoPlan.isGlobalCandidate &&
                memoPlan.singlePhKey != null && !memoPlan.hasExternalTags
            ) ConcurrentHashMap() else null
            private set

        /**
         * Holds the last render of a global-candidate plan together with the tick and the values
         * it was made from.
         */
        @Volatile
        var globalEntry: GlobalMemoEntry? = null

        /**
         * Double-checked locking means at most one map is ever installed. The volatile field
         * publishes it to other threads.
         */
        fun getOrCreateMemoCache(): ConcurrentHashMap<UUID, MemoEntry> {
            memoCache?.let { return it }
            synchronized(this) {
                memoCache?.let { return it }
                val cache = ConcurrentHashMap<UUID, MemoEntry>(32)
                memoCache = cache
                return cache
            }
        }

        fun disableValueCache() {
            val prev = valueCache
            // The field is cleared before the map, so renders that re-read the field stop storing
            // into the map that is being emptied.
            valueCache = null
            prev?.clear()
        }

        override fun render(context: RenderContext): Component {
            val plan = memoPlan
            return if (plan != null) {
                engine.renderMemoized(segments, context, plan, this)
            } else {
                engine.renderDynamic(segments, context)
            }
        }

        fun evictViewer(uuid: UUID) {
            memoCache?.remove(uuid)
        }
    }

    class MemoPlan(
        val phKeys: Array<String>,
        val animIds: Array<String>,
        val hasExternalTags: Boolean,
        val isGlobalCandidate: Boolean,
        val singlePhKey: String?,
    )

    // For the single-key path, the key is the resolved String or null. For the multi-key path, it
    // is an Array<String?> of the placeholder values followed by the frames.
    class MemoEntry(
        val key: Any?,
        val component: Component,
    )

    class GlobalMemoEntry(
        val tick: Long,
        val values: Array<String?>,
        val component: Component,
    )

    internal fun renderMemoized(
        segments: List<TemplateSegment>,
        context: RenderContext,
        plan: MemoPlan,
        template: DynamicTemplate,
    ): Component {
        /**
         * Output from external tags is not part of any memo key, so these templates always render
         * in full while a resolver is set.
         */
        if (extraTagResolver != null && plan.hasExternalTags) {
            return renderDynamic(segments, context)
        }

        if (plan.isGlobalCandidate) {
            val global = template.globalEntry
            // A second render in the same tick reuses the result for every viewer.
            if (global != null && global.tick == context.tick) {
                return global.component
            }
            // A null result means an animation frame itself contains placeholders or animations;
            // rendering falls through to the per-viewer path.
            renderGlobalMemo(segments, context, plan, global)?.let { rendered ->
                template.globalEntry = rendered
                return rendered.component
            }
        }

        /**
         * Memo keys and caches are tied to the subject (the target, if found), not necessarily to
         * the viewer.
         */
        val subject = resolveSubject(context)

        plan.singlePhKey?.let { singleKey ->
            val resolved = placeholders.resolve(subject, singleKey)?.text
            if (!plan.hasExternalTags) {
                // The sentinel lets a missing value be stored as a key in the ConcurrentHashMap.
                val valueKey = resolved ?: NULL_SENTINEL
                val vc = template.valueCache
                if (vc != null) {
                    vc[valueKey]?.let { return it }
                    // Once 512 distinct values are stored, the value cache is disabled for this
                    // template, and it falls back to per-viewer memo entries from then on.
                    if (vc.size < MAX_VALUE_CACHE) {
                        val rendered = renderDynamic(segments, context)
                        // The identity check keeps a render from being stored into a cache that
                        // another thread disabled during rendering.
                        if (template.valueCache === vc && vc.size < MAX_VALUE_CACHE) {
                            return vc.putIfAbsent(valueKey, rendered) ?: rendered
                        }
                        return rendered
                    }
                    template.disableValueCache()
                }
            }
            val cache = template.getOrCreateMemoCache()
            val prev = cache[subject.uuid]
            if (prev != null && prev.key == resolved) {
                return prev.component
            }
            val rendered = renderDynamic(segments, context)
            // If the new render equals the old one, the old instance is reused, so equality checks
            // further down can keep what was already sent.
            val stable = if (prev != null && prev.component == rendered) prev.component else rendered
            // The cap is the larger of 2048 and twice the viewer count. For example, 1500 viewers
            // give a cap of 3000. When the cap is reached, the whole map is cleared.
            val cap = maxOf(MAX_MEMO_VIEWERS, allViewers().size * 2)
            if (cache.size >= cap) cache.clear()
            cache[subject.uuid] = MemoEntry(resolved, stable)
            return stable
        }

        val cache = template.getOrCreateMemoCache()
        val prev = cache[subject.uuid]

        val total = plan.phKeys.size + plan.animIds.size
        /**
         * An old key of another type or length is ignored, and a full key array is then built from
         * the start.
         */
        val validPrev = (prev?.key as? Array<*>)?.takeIf { it.size == total }
        /**
         * A null curKey means every value matches so far. It is only allocated at the first
         * difference, with the earlier matching values copied in.
         */
        var curKey: Array<String?>? = if (validPrev == null) arrayOfNulls(total) else null

        var idx = 0
        while (idx < plan.phKeys.size) {
            val resolved = placeholders.resolve(subject, plan.phKeys[idx])?.text
            val cur = curKey
            if (cur == null && validPrev != null) {
                // Example with keys [a, b] and a previous key ["1", "2"]: a resolves to "1" and
                // matches, then b resolves to "3", which creates ["1", "3"].
                if (validPrev[idx] != resolved) {
                    val fresh = arrayOfNulls<String>(total)
                    for (j in 0 until idx) fresh[j] = validPrev[j] as? String
                    fresh[idx] = resolved
                    curKey = fresh
                }
            } else {
                cur?.set(idx, resolved)
            }
            idx++
        }
        var animIdx = 0
        while (animIdx < plan.animIds.size) {
            val frame = animations.get(plan.animIds[animIdx])?.frameAt(context.tick)
            val isDynamic = frame != null && (frame.contains("<ph") || frame.contains('%') || frame.contains("<anim"))
            val i = idx + animIdx
            val cur = curKey
            if (cur == null && validPrev != null) {
                // A frame containing placeholders or animations always forces a re-render, since its
                // text alone does not capture the values inside it.
                if (isDynamic || validPrev[i] != frame) {
                    val fresh = arrayOfNulls<String>(total)
                    for (j in 0 until i) fresh[j] = validPrev[j] as? String
                    fresh[i] = frame
                    curKey = fresh
                }
            } else {
                cur?.set(i, frame)
            }
            animIdx++
        }

        /**
         * Nothing changed since the viewer's last render, so the stored component is returned
         * without rendering.
         */
        if (curKey == null && prev != null) return prev.component

        val rendered = renderDynamic(segments, context)
        val stable = if (prev != null && prev.component == rendered) prev.component else rendered
        val cap = maxOf(MAX_MEMO_VIEWERS, allViewers().size * 2)
        if (cache.size >= cap) cache.clear()
        cache[subject.uuid] = MemoEntry(curKey, stable)
        return stable
    }

    // Resolves each placeholder against context.viewer instead of the target subject, then appends
    // the current frames in plan order.
    private fun renderGlobalMemo(
        segments: List<TemplateSegment>,
        context: RenderContext,
        plan: MemoPlan,
        prev: GlobalMemoEntry?,
    ): GlobalMemoEntry? {
        val total = plan.phKeys.size + plan.animIds.size
        val values = arrayOfNulls<String>(total)
        var idx = 0
        for (phKey in plan.phKeys) {
            values[idx++] = placeholders.resolve(context.viewer, phKey)?.text
        }
        for (animId in plan.animIds) {
            val frame = animations.get(animId)?.frameAt(context.tick)
            if (frame != null && (frame.contains("<ph") || frame.contains('%') || frame.contains("<anim"))) return null
            values[idx++] = frame
        }
        // If the values are unchanged, only the tick is moved forward, and the array and component
        // are reused.
        if (prev != null && prev.values.contentEquals(values)) {
            return GlobalMemoEntry(context.tick, prev.values, prev.component)
        }
        val rendered = renderDynamic(segments, context)
        val stable = if (prev != null && prev.component == rendered) prev.component else rendered
        return GlobalMemoEntry(context.tick, values, stable)
    }

    private fun buildMemoPlan(normalized: String, segments: List<TemplateSegment>): MemoPlan? {
        // Only a single literal segment qualifies, so any cond or fallback structure disables
        // memoization, and so does any icon tag.
        if (segments.size != 1 || segments[0] !is TemplateSegment.Literal) return null
        if (normalized.contains("<icon:")) return null
        // For example, "<ph:a> <anim:b> <ph:a>" gives phKeys [a] and animIds [b]. Because an
        // animation is present, singlePhKey is null.
        val phKeys = PH_TAG_REGEX.findAll(normalized).map { it.groupValues[1] }.distinct().toList()
        val animIds = ANIM_TAG_REGEX.findAll(normalized).map { it.groupValues[1] }.distinct().toList()
        if (phKeys.isEmpty() && animIds.isEmpty()) return null
        val hasExternal = normalized.contains(EXTERNAL_TAG_HINT)
        // A plan with only animations counts as global, because all() over an empty list is true.
        val isGlobal = !hasExternal && phKeys.all { placeholders.isGlobalKey(it) }
        val singlePh = phKeys.singleOrNull()?.takeIf { animIds.isEmpty() }
        return MemoPlan(phKeys.toTypedArray(), animIds.toTypedArray(), hasExternal, isGlobal, singlePh)
    }

    internal fun renderDynamic(
        segments: List<TemplateSegment>,
        context: RenderContext,
    ): Component {
        val subject = resolveSubject(context)
        // A lone literal is used as is. Otherwise appendSegments evaluates conditions and
        // fallbacks for the subject and writes out the chosen text.
        val source = if (segments.singleOrNull() is TemplateSegment.Literal) {
            (segments.single() as TemplateSegment.Literal).text
        } else {
            buildString {
                segmentParser.appendSegments(segments, context, subject, this)
            }
        }
        val resolver = tagResolver.build(context, subject)
        // If the provider supplies a Pointered, it is passed to MiniMessage together with the
        // resolver.
        val pointered = audienceProvider?.invoke(subject)
        return if (pointered != null) miniMessage.deserialize(source, pointered, resolver)
        else miniMessage.deserialize(source, resolver)
    }

    private fun resolveSubject(context: RenderContext): ViewerSession =
        context.targetUuid?.let { viewerLookup(it) } ?: context.viewer

    private companion object {
        val DYNAMIC_HINT = Regex("""<(ph|ph_raw|icon|anim|cond|fallback)(:|>)""")
        /**
         * Matches lowercase tag names that contain an underscore, followed by ':' or '>', such as
         * <foo_bar>.
         */
        val EXTERNAL_TAG_HINT = Regex("""<[a-z0-9-]+_[a-z0-9_-]+(:|>)""")
        /**
         * Keys may use letters, digits, '_', '.', ':' and '-'. A '%' pair around any other
         * character is left as literal text.
         */
        val PERCENT_PLACEHOLDER = Regex("""%([a-zA-Z0-9_.:-]+)%""")
        val PH_TAG_REGEX = Regex("""<ph(?:_raw)?:([^>]+)>""")
        val ANIM_TAG_REGEX = Regex("""<anim:([^>]+)>""")

        const val MAX_MEMO_VIEWERS = 2048

        const val MAX_VALUE_CACHE = 512

        // Stands in for a null placeholder value as a value-cache key
        const val NULL_SENTINEL = "\u0000"
    }
}
