/*
 * Builds and caches snapshots of one integer score and number format per viewer session, rendered
 * from a requesting viewer's perspective for a given objective config. getBatch checks the hot
 * batch first, then a cache keyed by value spec, format spec and capability flags, and builds
 * synchronously only when neither exists. A batch that exists but is stale for the current tick is
 * returned at once, while a single background rebuild replaces it. Each rebuilt batch records
 * which scores changed and which names dropped out since the batch it replaced. markStale forces
 * rebuilds on later calls, and invalidate bumps a generation so that in-flight rebuilds are
 * discarded.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.ScoreNumberFormat
import cc.veldator.placard.core.text.plainText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent

internal class TabObjectiveBatchCache(private val engine: PlacardEngine) {
    /**
     * When this map reaches MAX_BATCH_CACHE_SIZE entries, it is emptied completely rather than
     * evicting one entry.
     */
    private val batchCache = ConcurrentHashMap<BatchKey, CachedTabObjectiveBatch>()
    /**
     * Only one async rebuild runs at a time across all keys, and requests made while it is busy
     * keep the stale batch.
     */
    private val buildingBatch = AtomicBoolean(false)
    /**
     * Incremented by invalidate, so a rebuild that captured an older value knows its result is
     * obsolete.
     */
    private val generation = AtomicLong(0L)
    private val nextBatchId = AtomicLong(0L)
    /**
     * The hot batch is checked before the keyed cache, so a matching config skips building a
     * BatchKey.
     */
    @Volatile private var hotBatch: CachedTabObjectiveBatch? = null
    /**
     * Single-entry memo for parseScore, matched by component identity rather than equality.
     */
    @Volatile private var lastScore: ParsedScore? = null

    /**
     * Ticks are compared for equality, so -1 never matches a real tick and the next getBatch
     * schedules a rebuild while still serving the old batch.
     */
    fun markStale() {
        hotBatch?.tick = -1L
        for (batch in batchCache.values) batch.tick = -1L
    }

    fun invalidate() {
        // The lock keeps a rebuild from storing between its generation check and the clear.
        synchronized(generation) {
            generation.incrementAndGet()
            hotBatch = null
            batchCache.clear()
        }
    }

    fun getBatch(
        viewer: ViewerSession,
        config: TabObjectiveConfig,
        compiledValue: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
    ): CachedTabObjectiveBatch {
        val hot = hotBatch
        if (hot != null && hot.matches(config, supportsObjects, supportsNumberFormat)) {
            // Fresh for this tick, so no rebuild is needed.
            if (hot.tick == tick) return hot
            // Serve the stale batch while a fresh one is built in the background
            scheduleAsyncRebuild(
                viewer, config, compiledValue, staticFormat, fixedFormatTemplate,
                supportsObjects, supportsNumberFormat, tick, hot,
            )
            // runAsync may already have finished and replaced hotBatch, so it is re-read before
            // falling back to the stale one.
            return hotBatch?.takeIf { it.matches(config, supportsObjects, supportsNumberFormat) } ?: hot
        }
        val key = BatchKey(config.value, config.numberFormat, supportsObjects, supportsNumberFormat)
        val fast = batchCache[key]
        if (fast != null && fast.tick == tick) return fast.also { hotBatch = it }
        if (fast != null) {
            scheduleAsyncRebuild(
                viewer, config, compiledValue, staticFormat, fixedFormatTemplate,
                supportsObjects, supportsNumberFormat, tick, fast,
            )
            // The key is re-read for the same reason as the hot path, in case the rebuild already
            // stored a newer batch.
            return batchCache[key] ?: fast
        }
        // For example, a 65th distinct key empties all 64 cached batches before the new one is
        // inserted.
        if (batchCache.size >= MAX_BATCH_CACHE_SIZE) batchCache.clear()

        // compute builds under the map's per-key lock, so concurrent first callers for one key
        // build once, and a batch inserted since the lookup becomes the delta baseline.
        val created = checkNotNull(batchCache.compute(key) { _, existing ->
            if (existing != null && existing.tick == tick) existing
            else buildBatch(
                viewer, config, compiledValue, staticFormat, fixedFormatTemplate,
                supportsObjects, supportsNumberFormat, tick, existing,
            )
        })
        hotBatch = created
        return created
    }

    private fun scheduleAsyncRebuild(
        viewer: ViewerSession,
        config: TabObjectiveConfig,
        compiledValue: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
        existing: CachedTabObjectiveBatch,
    ) {
        if (!buildingBatch.compareAndSet(false, true)) return
        // The generation is captured before scheduling, so an invalidate that lands during the
        // build is detected afterward.
        val gen = generation.get()
        try {
            engine.scheduler.runAsync {
                try {
                    val rebuilt = buildBatch(
                        viewer, config, compiledValue, staticFormat, fixedFormatTemplate,
                        supportsObjects, supportsNumberFormat, tick, existing,
                    )
                    // Drop the result if the cache was invalidated meanwhile
                    synchronized(generation) {
                        if (generation.get() == gen) {
                            val key = BatchKey(config.value, config.numberFormat, supportsObjects, supportsNumberFormat)
                            batchCache[key] = rebuilt
                            hotBatch = rebuilt
                        }
                    }
                } finally {
                    buildingBatch.set(false)
                }
            }
        } catch (t: Throwable) {
            // If scheduling itself throws, the flag is cleared so that later rebuilds are not
            // blocked forever.
            buildingBatch.set(false)
            throw t
        }
    }

    private fun buildBatch(
        viewer: ViewerSession,
        config: TabObjectiveConfig,
        compiledValue: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
        existing: CachedTabObjectiveBatch?,
    ): CachedTabObjectiveBatch {
        // The list order fixes each target's index into scores and formats.
        val entries: List<ViewerSession> = engine.viewers.all().let { it as? List<ViewerSession> ?: it.toList() }

        val defaultFormat = if (!supportsNumberFormat) ScoreNumberFormat.Default
        else staticFormat ?: ScoreNumberFormat.Default

        val scores = IntArray(entries.size)
        val formats = Array(entries.size) { defaultFormat }

        for (i in entries.indices) {
            val target = entries[i]
            // Each target's templates are rendered with the requesting viewer plus that target's
            // uuid.
            val targetCtx = RenderContext(viewer, tick, target.uuid)

            scores[i] = parseScore(compiledValue.render(targetCtx))

            formats[i] = if (supportsNumberFormat && fixedFormatTemplate != null) {
                val renderedComp = fixedFormatTemplate.render(targetCtx)
                // Reuse the previous format instance when the rendered component is identical
                val prevFmt = existing?.indexByUuid?.get(target.uuid)
                    ?.let { existing.formats[it] as? ScoreNumberFormat.Fixed }
                // Reusing the earlier instance when the rendered component is the same object
                // keeps format comparisons against the previous batch equal.
                if (prevFmt != null && prevFmt.text === renderedComp) prevFmt
                else ScoreNumberFormat.Fixed(renderedComp)
            } else defaultFormat
        }

        // If order, scores and formats are all unchanged, the old batch is kept and only its tick
        // advances, so its id and deltas stay as they were.
        if (existing != null && sameBatchContent(existing, entries, scores, formats)) {
            existing.tick = tick
            return existing
        }

        // The capacity is sized for HashMap's 0.75 load factor, so filling it never triggers a
        // rehash.
        val indexByUuid = HashMap<UUID, Int>(entries.size * 4 / 3 + 1)
        for (i in entries.indices) indexByUuid[entries[i].uuid] = i

        val deltaScores: List<TabObjectiveDelta>?
        val removedFromPrev: List<String>?
        if (existing != null) {
            // A target is a delta if it is new or its score or format differs from its previous
            // index. For example, a score of 5 becoming 7 adds one entry.
            deltaScores = ArrayList<TabObjectiveDelta>().also { list ->
                for (i in entries.indices) {
                    val target = entries[i]
                    val score = scores[i]
                    val format = formats[i]
                    val isChanged = existing.indexByUuid[target.uuid].let { prevIdx ->
                        prevIdx == null || existing.scores[prevIdx] != score || existing.formats[prevIdx] != format
                    }
                    if (isChanged) {
                        list.add(TabObjectiveDelta(target.name, score, format))
                    }
                }
            }
            // These are names present in the previous batch whose uuid no longer appears.
            removedFromPrev = ArrayList<String>().also { list ->
                for (prevTarget in existing.entries) {
                    if (!indexByUuid.containsKey(prevTarget.uuid)) {
                        list.add(prevTarget.name)
                    }
                }
            }
        } else {
            // Without a previous batch, no deltas are computed.
            deltaScores = null
            removedFromPrev = null
        }

        // prevBatchId names the batch these deltas are relative to, or -1 when the batch was built with
        // no predecessor.
        return CachedTabObjectiveBatch(
            id = nextBatchId.incrementAndGet(),
            prevBatchId = existing?.id ?: -1L,
            tick = tick,
            valueSpec = config.value,
            numberFormatSpec = config.numberFormat,
            supportsNumberFormat = supportsNumberFormat,
            supportsObjects = supportsObjects,
            entries = entries,
            scores = scores,
            formats = formats,
            indexByUuid = indexByUuid,
            deltaScores = deltaScores,
            removedFromPrev = removedFromPrev,
        )
    }

    private fun sameBatchContent(
        existing: CachedTabObjectiveBatch,
        entries: List<ViewerSession>,
        scores: IntArray,
        formats: Array<ScoreNumberFormat>,
    ): Boolean {
        // The comparison is order-sensitive, so the same sessions in a new order count as changed
        // content.
        if (existing.entries.size != entries.size) return false
        for (i in entries.indices) {
            if (existing.entries[i].uuid != entries[i].uuid) return false
            if (existing.scores[i] != scores[i]) return false
            if (existing.formats[i] != formats[i]) return false
        }
        return true
    }

    private fun parseScore(component: Component): Int {
        val prev = lastScore
        if (prev != null && prev.component === component) return prev.score
        // A plain text component with no children is read directly, without flattening.
        val s = if (component is TextComponent && component.children().isEmpty())
            component.content() else component.plainText()
        val trimmed = s.trim()
        // Falls back to a decimal parse (comma accepted as separator), rounded; anything else is 0
        val result = trimmed.toIntOrNull()
            ?: run {
                // For example, "3,6" becomes "3.6" and rounds to 4. "1e3" gives 1000, out-of-range
                // values clamp to the Int limits, and NaN or text gives 0.
                val withDot = if (trimmed.contains(',')) trimmed.replace(',', '.') else trimmed
                val d = withDot.toDoubleOrNull()
                if (d != null && d.isFinite()) d.roundToInt() else 0
            }
        lastScore = ParsedScore(component, result)
        return result
    }

    companion object {
        private const val MAX_BATCH_CACHE_SIZE = 64
    }

    private class ParsedScore(val component: Component, val score: Int)

    /**
     * The viewer is not part of the key, so one cached batch serves every viewer with the same
     * specs and flags.
     */
    private data class BatchKey(
        val valueSpec: String,
        val numberFormatSpec: String,
        val supportsObjects: Boolean,
        val supportsNumberFormat: Boolean,
    )
}
