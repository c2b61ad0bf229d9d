/*
 * Builds, for the tablist, an ordered list of viewer sessions plus a matching list of rendered
 * display names, and keeps them across calls so repeated requests within one tick do no work.
 * getRenderedBatch checks a one-element hot reference, then a map keyed by sort mode, sort
 * placeholder, format and object support. On a tick mismatch it returns the old batch and hands a
 * rebuild to the engine's async scheduler, while a key with no batch yet is built synchronously. A
 * build sorts sessions through getSortedEntries and renders each name through the per-UUID name
 * cache, then either re-stamps the previous batch when nothing changed or creates a new one
 * carrying deltas against it. markStale forces tick mismatches, whereas invalidateBatches bumps
 * generation so pending async results are dropped.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.TabPlayerUpdate
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import net.kyori.adventure.text.Component
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Renders and caches per-recipient player entries for the tablist.
 *
 * Concurrency model, without locking:
 *  - per-key caches use [ConcurrentHashMap];
 *  - [hotBatch] is a single-element read-through reference updated with a
 *    plain @Volatile write (publication is enough);
 *  - the inflight "rebuild on bad tick" guard is an [AtomicBoolean] CAS;
 *  - [generation] is incremented as a coarse "invalidate all" signal so an
 *    in-flight background rebuild does not publish a stale result.
 */
class TablistBatchCache(
    private val engine: PlacardEngine,
) {
    /**
     * A rendered name for one target UUID; tick is mutable so an unchanged re-render can be
     * re-stamped in place instead of allocating a new entry.
     */
    private class CachedName(
        @Volatile var tick: Long,
        val format: String,
        val supportsObjects: Boolean,
        val component: Component,
    )

    /**
     * The viewer is not part of the key, so every viewer with the same config and object support
     * shares one batch.
     */
    private data class RenderedBatchKey(
        val sortMode: TabSortMode,
        val sortPlaceholder: String,
        val format: String,
        val supportsObjects: Boolean,
    )

    /**
     * Sort order depends only on mode and placeholder, not on format, so batches differing only in
     * format reuse one sorted list per tick.
     */
    private data class SortCacheKey(
        val sortMode: TabSortMode,
        val sortPlaceholder: String,
    )

    private class CachedOrder(
        val tick: Long,
        val entries: List<ViewerSession>,
    )

    private class ScoredEntry(
        val session: ViewerSession,
        val score: Double,
        val lowerName: String,
    )

    /**
     * Keyed by target UUID only; format and supportsObjects are stored and compared on lookup, so
     * a mismatch overwrites the entry.
     */
    private val renderedNameCache = ConcurrentHashMap<UUID, CachedName>()
    private val sortedListCache = ConcurrentHashMap<SortCacheKey, CachedOrder>()
    private val renderedBatchCache = ConcurrentHashMap<RenderedBatchKey, CachedRenderedBatch>()

    /**
     * Allows at most one async rebuild in flight across all keys; any other stale caller just
     * returns the old batch.
     */
    private val buildingBatch = AtomicBoolean(false)
    /**
     * Read before scheduling and again before publishing; an invalidateBatches call in between
     * changes it and the async result is discarded.
     */
    private val generation = AtomicLong(0)
    private val nextBatchId = AtomicLong(0)

    @Volatile
    private var hotBatch: CachedRenderedBatch? = null

    /**
     * Setting tick to -1 makes the next call fail the tick equality check and take the rebuild
     * path, while the old batch objects remain available to be served meanwhile. Sorted lists are
     * dropped outright so the rebuild re-sorts.
     */
    fun markStale() {
        sortedListCache.clear()
        hotBatch?.let { it.tick = -1L }
        renderedBatchCache.values.forEach { it.tick = -1L }
    }

    /**
     * Coarser than [markStale]: triggers full rebuild even if the tick number
     * hasn't changed.
     */
    fun invalidateBatches() {
        // Incremented first so an async rebuild finishing after this point sees a different
        // generation and does not republish into the freshly cleared maps. The lock keeps a
        // rebuild from storing between its check and the clear.
        synchronized(generation) {
            generation.incrementAndGet()
            hotBatch = null
            sortedListCache.clear()
            renderedBatchCache.clear()
        }
    }

    /** Drops the cached name of [uuid] and marks the batches stale. */
    fun onViewerQuit(uuid: UUID) {
        // Entries are only replaced on lookup, so the departing UUID's name is removed explicitly;
        // markStale then makes batches rebuild without it.
        renderedNameCache.remove(uuid)
        markStale()
    }

    fun clearAll() {
        renderedNameCache.clear()
        invalidateBatches()
    }

    /**
     * Returns the rendered batch for [viewer] at [tick]. The hot path stays
     * cheap; on tick mismatch we kick off a single async rebuild and serve the
     * latest published batch (stale-while-revalidate).
     */
    internal fun getRenderedBatch(
        viewer: ViewerSession,
        config: TablistConfig,
        supportsObjects: Boolean,
        tick: Long,
    ): CachedRenderedBatch {
        // Reuse the one-element hot cache and only fall back to the map when
        // it doesn't match the active config.
        val hot = hotBatch
        // A hot hit at the current tick returns with no map lookup or allocation.
        if (hot != null && hot.matches(config, supportsObjects)) {
            if (hot.tick == tick) return hot
            // Example: hot is at tick 10 and the call asks for tick 11; a rebuild is scheduled and
            // the tick-10 batch is returned, unless the task already published a matching batch by
            // the time of the re-read below.
            scheduleAsyncRebuild(viewer, config, supportsObjects, tick, hot)
            // Return the freshest published entry in case the rebuild has
            // already published one.
            return hotBatch?.takeIf { it.matches(config, supportsObjects) } ?: hot
        }

        // Reached when hotBatch is null or was built for a different config or object support.
        val key = RenderedBatchKey(
            config.sortMode, config.sortPlaceholder, config.playerFormat, supportsObjects,
        )
        val existing = renderedBatchCache[key]
        // Promoting the found batch to hotBatch lets the next call with the same config take the
        // fast path.
        if (existing != null && existing.tick == tick) {
            hotBatch = existing
            return existing
        }

        if (existing != null) {
            // Stale-while-revalidate: serve old, kick off rebuild.
            scheduleAsyncRebuild(viewer, config, supportsObjects, tick, existing)
            // Re-read in case the async rebuild has already published for this key.
            return renderedBatchCache[key] ?: existing
        }

        // Limit map growth.
        if (renderedBatchCache.size >= 64) renderedBatchCache.clear()

        // Only reached when this key has no batch, so the build is synchronous; compute runs it
        // atomically per key, and the prev check keeps a batch another thread inserted for this
        // tick. checkNotNull holds because the lambda never returns null.
        val rebuilt = checkNotNull(renderedBatchCache.compute(key) { _, prev ->
            if (prev != null && prev.tick == tick) prev
            else buildRenderedBatch(viewer, config, supportsObjects, tick, prev)
        })
        hotBatch = rebuilt
        return rebuilt
    }

    private fun scheduleAsyncRebuild(
        viewer: ViewerSession,
        config: TablistConfig,
        supportsObjects: Boolean,
        tick: Long,
        existing: CachedRenderedBatch,
    ) {
        // A failing CAS means another rebuild is running, and the caller keeps serving its stale
        // batch.
        if (!buildingBatch.compareAndSet(false, true)) return
        val gen = generation.get()
        try {
            // The rebuild renders with this caller's viewer, but the result is stored under the
            // config key and served to every caller with that key.
            engine.scheduler.runAsync {
                try {
                    val rebuilt = buildRenderedBatch(viewer, config, supportsObjects, tick, existing)
                    // If concurrent invalidations were triggered, drop the result.
                    synchronized(generation) {
                        if (generation.get() != gen) return@runAsync
                        val key = RenderedBatchKey(
                            config.sortMode, config.sortPlaceholder, config.playerFormat, supportsObjects,
                        )
                        renderedBatchCache[key] = rebuilt
                        hotBatch = rebuilt
                    }
                } finally {
                    // Releases the guard however the build ends, including when buildRenderedBatch
                    // throws.
                    buildingBatch.set(false)
                }
            }
        } catch (t: Throwable) {
            // Release the guard if the task could not be scheduled.
            buildingBatch.set(false)
            // Rethrown so the scheduling failure reaches the caller of getRenderedBatch.
            throw t
        }
    }

    private fun buildRenderedBatch(
        viewer: ViewerSession,
        config: TablistConfig,
        supportsObjects: Boolean,
        tick: Long,
        existing: CachedRenderedBatch?,
    ): CachedRenderedBatch {
        val entries = getSortedEntries(config, tick)
        val compiledFormat = engine.templates.compile(config.playerFormat)
        // Name cache capacity: at least twice the entry count.
        val cacheCap = (entries.size * 2).coerceAtLeast(MIN_NAME_CACHE_SIZE)
        // names[i] always belongs to entries[i]; computeDelta and sameBatchContent rely on this
        // positional pairing.
        val names = ArrayList<Component>(entries.size)
        // cacheCap example: 3000 entries give 6000, while 100 entries give the floor of 4096.
        for (target in entries) {
            names.add(
                getRenderedPlayerName(
                    viewer, target, config.playerFormat,
                    compiledFormat, supportsObjects, tick, cacheCap,
                ),
            )
        }

        // Re-stamping keeps the existing id, so consumers comparing ids see no change; the
        // sortMode check matters because the stored deltas depend on whether order was tracked.
        if (existing != null &&
            existing.sortMode == config.sortMode &&
            sameBatchContent(existing, entries, names)
        ) {
            existing.tick = tick
            return existing
        }

        // Sized so the 0.75 load factor avoids a resize: 30 entries give an initial capacity of
        // 41.
        val indexByUuid = HashMap<UUID, Int>(entries.size * 4 / 3 + 1)
        for (i in entries.indices) indexByUuid[entries[i].uuid] = i

        val prevId = existing?.id ?: -1L
        // Exactly one delta is computed, chosen by the new sort mode; both are null on a first
        // build, where prevId is -1.
        val deltaWithOrder = if (existing != null && config.sortMode != TabSortMode.NONE)
            computeDelta(existing, entries, names, includeOrder = true) else null
        val deltaNoOrder = if (existing != null && config.sortMode == TabSortMode.NONE)
            computeDelta(existing, entries, names, includeOrder = false) else null

        return CachedRenderedBatch(
            id = nextBatchId.incrementAndGet(),
            prevBatchId = prevId,
            tick = tick,
            sortMode = config.sortMode,
            sortPlaceholder = config.sortPlaceholder,
            format = config.playerFormat,
            supportsObjects = supportsObjects,
            entries = entries,
            names = names,
            indexByUuid = indexByUuid,
            deltaWithOrder = deltaWithOrder,
            deltaNoOrder = deltaNoOrder,
        )
    }

    private fun computeDelta(
        prev: CachedRenderedBatch,
        entries: List<ViewerSession>,
        names: List<Component>,
        includeOrder: Boolean,
    ): List<TabPlayerUpdate> {
        val total = entries.size
        val prevTotal = prev.entries.size
        // Previous list orders exist only if the previous batch was sorted; otherwise prevOrder is
        // Int.MIN_VALUE for every entry and all orders are sent.
        val prevHadOrder = prev.sortMode != TabSortMode.NONE && includeOrder
        val updates = ArrayList<TabPlayerUpdate>()
        for (i in entries.indices) {
            val target = entries[i]
            val displayName = names[i]
            val prevIdx = prev.indexByUuid[target.uuid]
            val prevName = if (prevIdx != null) prev.names[prevIdx] else null
            // Reference equality is a cheap shortcut before the structural Component comparison; a
            // UUID absent from prev always counts as changed.
            val nameChanged = prevName == null || (prevName !== displayName && prevName != displayName)
            var orderChanged = false
            var newOrder = 0
            if (includeOrder) {
                // Order counts down from the top: with 5 entries, index 0 gets 5 and index 4 gets
                // 1. A player staying at index 0 while the list grows from 5 to 6 still gets an
                // order update, 5 to 6.
                newOrder = total - i
                val prevOrder = if (prevIdx != null && prevHadOrder) prevTotal - prevIdx else Int.MIN_VALUE
                if (prevOrder != newOrder) orderChanged = true
            }
            if (nameChanged || orderChanged) {
                // listOrder is filled even when updateListOrder is false; the two flags say which
                // fields the receiver should apply.
                updates.add(
                    TabPlayerUpdate(
                        target = target.uuid,
                        displayName = if (nameChanged) displayName else null,
                        updateDisplayName = nameChanged,
                        listOrder = newOrder,
                        updateListOrder = orderChanged,
                    ),
                )
            }
        }
        return updates
    }

    private fun sameBatchContent(
        existing: CachedRenderedBatch,
        entries: List<ViewerSession>,
        names: List<Component>,
    ): Boolean {
        // Comparison is positional, so the same players in a different order count as different
        // content.
        if (existing.entries.size != entries.size) return false
        for (i in entries.indices) {
            if (existing.entries[i].uuid != entries[i].uuid) return false
            val prevName = existing.names[i]
            val nextName = names[i]
            if (!(prevName === nextName || prevName == nextName)) return false
        }
        return true
    }

    private fun getRenderedPlayerName(
        viewer: ViewerSession,
        target: ViewerSession,
        format: String,
        compiledFormat: Template,
        supportsObjects: Boolean,
        tick: Long,
        cacheCap: Int,
    ): Component {
        val cached = renderedNameCache[target.uuid]
        // Fast path: the same tick, object support and format string return the stored component
        // without rendering.
        if (cached != null &&
            cached.tick == tick &&
            cached.supportsObjects == supportsObjects &&
            (cached.format === format || cached.format == format)
        ) {
            return cached.component
        }
        val rendered = compiledFormat.render(RenderContext(viewer, tick, target.uuid))
        // When rendering produced an equal component, the old instance is kept and re-stamped, so
        // later identity checks in sameBatchContent and computeDelta hit the cheap === branch.
        if (cached != null &&
            cached.supportsObjects == supportsObjects &&
            (cached.format === format || cached.format == format) &&
            (cached.component === rendered || cached.component == rendered)
        ) {
            cached.tick = tick
            return cached.component
        }
        // Clearing everything once the cap is reached bounds memory; names are then re-rendered on
        // demand.
        if (renderedNameCache.size >= cacheCap) renderedNameCache.clear()
        renderedNameCache[target.uuid] = CachedName(tick, format, supportsObjects, rendered)
        return rendered
    }

    private fun getSortedEntries(config: TablistConfig, tick: Long): List<ViewerSession> {
        val key = SortCacheKey(config.sortMode, config.sortPlaceholder)
        val cached = sortedListCache[key]
        // Sorted once per tick per key, then shared by every batch with the same sort settings.
        if (cached != null && cached.tick == tick) return cached.entries
        val sorted = sortEntries(engine.viewers.all(), config)
        sortedListCache[key] = CachedOrder(tick, sorted)
        return sorted
    }

    private fun sortEntries(
        all: Collection<ViewerSession>,
        config: TablistConfig,
    ): List<ViewerSession> = when (config.sortMode) {
        // NONE keeps the iteration order of engine.viewers.all().
        TabSortMode.NONE -> all.toList()
        TabSortMode.ALPHABETICAL -> all.sortedWith(ALPHABETICAL_COMPARATOR)
        // Descending priority with ties broken by lowercase name; a session without an active
        // profile counts as priority 0.
        TabSortMode.PROFILE_PRIORITY -> all
            .map { Triple(it, it.activeProfile?.priority ?: 0, lowerNameOf(it)) }
            .sortedWith(
                compareByDescending<Triple<ViewerSession, Int, String>> { it.second }
                    .thenBy { it.third }
            )
            .map { it.first }
        TabSortMode.GROUP_WEIGHT -> sortByNumericPlaceholder(all, "group_weight")
        // Example: " %rank% " becomes "rank" before resolving; removePrefix and removeSuffix each
        // strip a single "%".
        TabSortMode.PLACEHOLDER -> sortByNumericPlaceholder(
            all,
            config.sortPlaceholder.trim().removePrefix("%").removeSuffix("%"),
        )
    }

    private fun sortByNumericPlaceholder(
        all: Collection<ViewerSession>,
        phKey: String,
    ): List<ViewerSession> {
        val scored = ArrayList<ScoredEntry>(all.size)
        for (session in all) {
            val value = engine.placeholders.resolve(session, phKey)
            // Missing, non-numeric, NaN or infinite values score 0.0, so they sort among genuine
            // zeros and then by name.
            val score = value?.text?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
            scored.add(ScoredEntry(session, score, lowerNameOf(session)))
        }
        scored.sortWith(
            compareByDescending<ScoredEntry> { it.score }
                .thenBy { it.lowerName }
        )
        val out = ArrayList<ViewerSession>(scored.size)
        for (e in scored) out.add(e.session)
        return out
    }

    /**
     * Uses the precomputed nameLower for the engine's own session type, avoiding a lowercase
     * allocation per call.
     */
    private fun lowerNameOf(session: ViewerSession): String =
        (session as? ViewerSessionImpl)?.nameLower ?: session.name.lowercase()

    private companion object {
        // Floor for cacheCap, so the name cache is never capped below 4096 entries.
        const val MIN_NAME_CACHE_SIZE = 4096

        // Plain String.compareTo on lowercase names, which orders by UTF-16 code units rather than
        // locale collation.
        val ALPHABETICAL_COMPARATOR: Comparator<ViewerSession> = Comparator { a, b ->
            val la = (a as? ViewerSessionImpl)?.nameLower ?: a.name.lowercase()
            val lb = (b as? ViewerSessionImpl)?.nameLower ?: b.name.lowercase()
            la.compareTo(lb)
        }
    }
}
