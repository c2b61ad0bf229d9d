/*
 * Builds, for each game tick, a batch holding the below-name score and number format of every
 * viewer session known to the engine, and caches it so that surfaces sharing the same number spec,
 * format spec and client capabilities reuse one result. getBatch tries the single hot batch first,
 * then a keyed cache, and builds synchronously only when no batch exists for the key. When a
 * matching batch is from an older tick, it is returned unchanged while scheduleAsyncRebuild
 * refreshes it on another thread. buildBatch reuses the previous batch when nothing changed, and
 * otherwise records per-name deltas against it. markStale forces refreshes, and invalidate
 * discards everything, including async results still in flight.
 */
package cc.veldator.placard.surface.belowname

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

/**
 * Shared state is written both by callers and by the async rebuild task, so fields are volatile,
 * atomic or concurrent.
 */
internal class BelownameBatchCache(
    private val engine: PlacardEngine,
) {
    /** Keyed by (number + numberFormat + supportsObjects + supportsNumberFormat) so concurrent surfaces don't thrash. */
    private val batchCache = ConcurrentHashMap<BatchKey, CachedBelownameBatch>()
    /**
     * Allows at most one async rebuild across all keys. A stale request for another key made while
     * a rebuild runs just gets its stale batch back.
     */
    private val buildingBatch = AtomicBoolean(false)
    /**
     * Captured before an async rebuild and compared after it, so a result built before invalidate
     * is never published.
     */
    private val generation = AtomicLong(0L)
    /**
     * Gives every newly built batch a fresh increasing id; prevBatchId stores the id of the batch it
     * was diffed against, or -1 when there was none.
     */
    private val nextBatchId = AtomicLong(0L)

    /**
     * Last batch handed out. It is checked before any key is hashed, and it is volatile so that a
     * batch published by the async task is seen by callers.
     */
    @Volatile
    private var hotBatch: CachedBelownameBatch? = null

    /** Single-entry parse cache: last rendered component → its int score. */
    @Volatile
    private var lastScore: ParsedScore? = null

    /**
     * Sets every cached tick to -1 so the tick check in getBatch fails; contents stay, so callers
     * still get the old batch while a rebuild is scheduled.
     */
    fun markStale() {
        hotBatch?.tick = -1L
        batchCache.values.forEach { it.tick = -1L }
    }

    fun invalidate() {
        // The generation is bumped before clearing, so a rebuild that finishes afterwards sees a
        // different generation and drops its result. The lock keeps a rebuild from storing between
        // its check and the clear.
        synchronized(generation) {
            generation.incrementAndGet()
            hotBatch = null
            batchCache.clear()
        }
    }

    fun getBatch(
        viewer: ViewerSession,
        config: BelownameConfig,
        compiledNumber: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
    ): CachedBelownameBatch {
        // Single-surface hot path
        val hot = hotBatch
        // The hot batch is used only if it was built for the same number, format and capability
        // flags.
        if (hot != null && hot.matches(config, supportsObjects, supportsNumberFormat)) {
            if (hot.tick == tick) return hot
            scheduleAsyncRebuild(
                viewer,
                config,
                compiledNumber,
                staticFormat,
                fixedFormatTemplate,
                supportsObjects,
                supportsNumberFormat,
                tick,
                hot,
            )
            // Returns the rebuilt batch if the async task has already published a matching one;
            // otherwise returns the stale hot batch.
            return hotBatch?.takeIf { it.matches(config, supportsObjects, supportsNumberFormat) } ?: hot
        }

        val key = BatchKey(config.number, config.numberFormat, supportsObjects, supportsNumberFormat)
        val fast = batchCache[key]
        if (fast != null && fast.tick == tick) {
            hotBatch = fast
            return fast
        }
        if (fast != null) {
            scheduleAsyncRebuild(
                viewer,
                config,
                compiledNumber,
                staticFormat,
                fixedFormatTemplate,
                supportsObjects,
                supportsNumberFormat,
                tick,
                fast,
            )
            // Re-reads the cache in case the rebuild already replaced the entry.
            return batchCache[key] ?: fast
        }
        // Bounds the cache at 64 keys by dropping all of them at once, not by evicting one;
        // hotBatch is untouched.
        if (batchCache.size >= 64) {
            batchCache.clear()
        }
        // compute runs atomically per key and re-checks the tick, so concurrent first callers for
        // one key build only once; compute's result type is nullable, hence checkNotNull.
        return checkNotNull(
            batchCache
                .compute(key) { _, existing ->
                    if (existing != null && existing.tick == tick) {
                        existing
                    } else {
                        buildBatch(
                            viewer = viewer,
                            config = config,
                            compiledNumber = compiledNumber,
                            staticFormat = staticFormat,
                            fixedFormatTemplate = fixedFormatTemplate,
                            supportsObjects = supportsObjects,
                            supportsNumberFormat = supportsNumberFormat,
                            tick = tick,
                            existing = existing,
                        )
                    }
                },
        ).also { hotBatch = it }
    }

    /** Schedule an async rebuild if one isn't already in flight. */
    private fun scheduleAsyncRebuild(
        viewer: ViewerSession,
        config: BelownameConfig,
        compiledNumber: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
        existing: CachedBelownameBatch?,
    ) {
        // If another rebuild already holds the flag, this request is dropped rather than queued.
        if (!buildingBatch.compareAndSet(false, true)) return
        val gen = generation.get()
        try {
            engine.scheduler.runAsync {
                try {
                    val rebuilt =
                        buildBatch(
                            viewer = viewer,
                            config = config,
                            compiledNumber = compiledNumber,
                            staticFormat = staticFormat,
                            fixedFormatTemplate = fixedFormatTemplate,
                            supportsObjects = supportsObjects,
                            supportsNumberFormat = supportsNumberFormat,
                            tick = tick,
                            existing = existing,
                        )
                    // Publishes the result only if no invalidate happened while it was being
                    // built.
                    synchronized(generation) {
                        if (generation.get() == gen) {
                            val key = BatchKey(config.number, config.numberFormat, supportsObjects, supportsNumberFormat)
                            batchCache[key] = rebuilt
                            hotBatch = rebuilt
                        }
                    }
                } finally {
                    buildingBatch.set(false)
                }
            }
        } catch (t: Throwable) {
            // Releases the flag if runAsync itself throws; otherwise it would stay set and no
            // async rebuild could ever run again.
            buildingBatch.set(false)
            throw t
        }
    }

    /** Build or reuse a batch. */
    private fun buildBatch(
        viewer: ViewerSession,
        config: BelownameConfig,
        compiledNumber: Template,
        staticFormat: ScoreNumberFormat?,
        fixedFormatTemplate: Template?,
        supportsObjects: Boolean,
        supportsNumberFormat: Boolean,
        tick: Long,
        existing: CachedBelownameBatch?,
    ): CachedBelownameBatch {
        val allViewers = engine.viewers.all()
        // Copies only when the collection isn't already a List, so that entries can be reached by
        // index.
        val entries = allViewers as? List<ViewerSession> ?: allViewers.toList()
        val scores = IntArray(entries.size)
        val formats = Array<ScoreNumberFormat>(entries.size) { ScoreNumberFormat.Default }
        // Hoist the loop invariant out of the per-viewer work.
        val defaultFormat: ScoreNumberFormat =
            if (!supportsNumberFormat) {
                // Clients without number-format support always get Default, whatever the config
                // says.
                ScoreNumberFormat.Default
            } else {
                staticFormat ?: ScoreNumberFormat.Default
            }

        entries.forEachIndexed { index, target ->
            val targetCtx = RenderContext(viewer, tick, target.uuid)
            scores[index] = parseScore(compiledNumber.render(targetCtx))
            formats[index] =
                if (!supportsNumberFormat || fixedFormatTemplate == null) {
                    defaultFormat
                } else {
                    val renderedComp = fixedFormatTemplate.render(targetCtx)
                    // Looks up this target's previous Fixed format; it is reused when the rendered
                    // component is the identical instance, keeping format objects stable across
                    // ticks.
                    val prevFmt = existing?.indexByUuid?.get(target.uuid)
                        ?.let { existing.formats[it] as? ScoreNumberFormat.Fixed }
                    if (prevFmt != null && prevFmt.text === renderedComp) {
                        prevFmt
                    } else {
                        ScoreNumberFormat.Fixed(renderedComp)
                    }
                }
        }

        // When nothing changed, the old batch keeps its id and only takes the new tick.
        if (existing != null && sameBatchContent(existing, entries, scores, formats)) {
            existing.tick = tick
            return existing
        }

        // Single pass builds the index map; reuse it for the delta check below.
        val indexByUuid = HashMap<UUID, Int>(entries.size * 4 / 3 + 1)
        entries.forEachIndexed { i, entry -> indexByUuid[entry.uuid] = i }

        // Both stay null when there is no previous batch, which marks a batch that carries no
        // delta.
        var deltaScores: List<DeltaScore>? = null
        var removedFromPrev: List<String>? = null
        if (existing != null) {
            val changed = ArrayList<DeltaScore>()
            entries.forEachIndexed { index, target ->
                val score = scores[index]
                val format = formats[index]
                val prevIdx = existing.indexByUuid[target.uuid]
                val isChanged =
                    when {
                        // A target that wasn't in the previous batch always counts as changed.
                        prevIdx == null -> true
                        else -> existing.scores[prevIdx] != score || existing.formats[prevIdx] != format
                    }
                // Deltas and removals are keyed by name, while matching is done by uuid.
                if (isChanged) changed += DeltaScore(target.name, score, format)
            }

            val removed = ArrayList<String>()
            // Names of targets present before but gone now.
            for (prevTarget in existing.entries) {
                if (!indexByUuid.containsKey(prevTarget.uuid)) removed += prevTarget.name
            }

            deltaScores = changed
            removedFromPrev = removed
        }

        return CachedBelownameBatch(
            id = nextBatchId.incrementAndGet(),
            prevBatchId = existing?.id ?: -1L,
            tick = tick,
            numberSpec = config.number,
            numberFormatSpec = config.numberFormat,
            supportsObjects = supportsObjects,
            supportsNumberFormat = supportsNumberFormat,
            entries = entries,
            scores = scores,
            formats = formats,
            indexByUuid = indexByUuid,
            deltaScores = deltaScores,
            removedFromPrev = removedFromPrev,
        )
    }

    /**
     * Compares by position, so the same targets in a different order count as different content.
     */
    private fun sameBatchContent(
        existing: CachedBelownameBatch,
        entries: List<ViewerSession>,
        scores: IntArray,
        formats: Array<ScoreNumberFormat>,
    ): Boolean {
        if (existing.entries.size != entries.size) return false
        entries.forEachIndexed { index, target ->
            if (existing.entries[index].uuid != target.uuid) return false
            if (existing.scores[index] != scores[index]) return false
            if (existing.formats[index] != formats[index]) return false
        }
        return true
    }

    /**
     * Resolve the rendered score component to an int.
     * This is hot: it's invoked once per viewer per surface per tick. A single-entry
     * identity cache is tried first; leaf text components with no children are read
     * directly, anything else is flattened to plain text.
     */
    private fun parseScore(component: Component): Int {
        // A one-entry identity cache, which only hits when consecutive renders return the very
        // same component instance.
        lastScore?.takeIf { it.component === component }?.let { return it.score }
        val text =
            if (component is TextComponent && component.children().isEmpty()) {
                component.content()
            } else {
                component.plainText()
            }
        val trimmed = text.trim()
        // Fast path: plain integers. Otherwise parse as a decimal (comma accepted as the
        // separator) and round; non-numeric or non-finite input yields 0.
        val parsed =
            trimmed.toIntOrNull()
                ?: run {
                    // For example, "12,5" becomes 12.5 and rounds to 13, while "abc" or "NaN"
                    // yields 0.
                    val normalized = if (trimmed.indexOf(',') >= 0) trimmed.replace(',', '.') else trimmed
                    normalized.toDoubleOrNull()?.takeIf { it.isFinite() }?.roundToInt() ?: 0
                }
        // Overwritten on every miss; under concurrent calls the last writer wins, which only costs
        // a later cache miss.
        lastScore = ParsedScore(component, parsed)
        return parsed
    }

    /**
     * A data class, so equals and hashCode cover all four fields for the map key.
     */
    private data class BatchKey(
        val numberSpec: String,
        val numberFormatSpec: String,
        val supportsObjects: Boolean,
        val supportsNumberFormat: Boolean,
    )

    /**
     * Holds the component and its score in one object, so a single volatile read always sees a
     * matching pair.
     */
    private class ParsedScore(
        val component: Component,
        val score: Int,
    )
}
