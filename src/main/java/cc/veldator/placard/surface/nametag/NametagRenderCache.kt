package cc.veldator.placard.surface.nametag

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration

/**
 * Per-target render cache for [NametagSurface].
 *
 * Two incremental layers, both keyed off the entry's current tick:
 *
 * - Display lines: rendered once per tick, with per-line reuse for multiline templates.
 * - Team prefix/suffix: rendered per viewer because the compiled templates
 *   depend on viewer capabilities.
 *
 * Slot invalidation is mark-only; [clear] bumps the generation so that slots
 * held by tracked entries are re-resolved.
 */
internal class NametagRenderCache(
    private val targetLookup: (UUID) -> TargetPlayerState?,
) {
    private val slots = ConcurrentHashMap<UUID, TargetRenderSlot>()

    @Volatile private var generation: Long = 0L

    fun currentGeneration(): Long = generation

    fun invalidateTarget(uuid: UUID) {
        // Removing the slot first means the next resolveSlot builds a fresh one. The flag makes
        // entries still holding the old slot skip it.
        val slot = slots.remove(uuid)
        if (slot != null) {
            slot.invalidated = true
        }
    }

    fun clear() {
        // Entries keep slot references outside the map. The bumped generation makes those fail the
        // check in resolveSlot.
        generation++
        slots.clear()
    }

    fun resolveSlot(entry: TrackedTarget, targetUuid: UUID, currentGen: Long): TargetRenderSlot {
        val cached = entry.targetSlot
        // A slot stored on the entry is reused only while it is not invalidated and was created
        // for currentGen. Otherwise the shared map is consulted, and a slot is created if
        // invalidateTarget or clear removed it.
        if (cached != null && !cached.invalidated && cached.generation == currentGen) return cached
        val slot = slots.computeIfAbsent(targetUuid) { TargetRenderSlot(currentGen) }
        entry.targetSlot = slot
        return slot
    }

    fun resolveTarget(slot: TargetRenderSlot, targetUuid: UUID, tick: Long): TargetPlayerState? {
        // A non-positive tick skips the snapshot and always calls targetLookup.
        if (tick <= 0L) return targetLookup(targetUuid)
        // There is at most one lookup per slot per tick, and a null result is cached too.
        if (slot.snapshotTick == tick) return slot.snapshotState
        val state = targetLookup(targetUuid)
        slot.snapshotState = state
        slot.snapshotTick = tick
        return state
    }

    fun renderTeam(
        slot: TargetRenderSlot,
        config: NametagConfig,
        compiled: NametagConfig.CompiledTemplates,
        viewer: ViewerSession,
        targetUuid: UUID,
        tick: Long,
    ): TeamSnapshot {
        val viewerSupportsObjects = viewer.capabilities.supportsObjectComponents
        val prev = slot.team
        // All viewers share the slot, so a viewer with different object support forces a re-render
        // and replaces the snapshot.
        prev?.let { cached ->
            if (cached.tick == tick &&
                cached.supportsObjects == viewerSupportsObjects &&
                cached.prefixRaw == config.prefix &&
                cached.suffixRaw == config.suffix
            ) {
                return cached
            }
        }

        val ctx = RenderContext(viewer, tick, targetUuid)
        val prefix = compiled.prefix.render(ctx)
        val suffix = compiled.suffix.render(ctx)
        // On a new tick with unchanged raw templates and viewer support, equal output keeps the
        // previous instances and only advances tick.
        if (prev != null &&
            prev.supportsObjects == viewerSupportsObjects &&
            prev.prefixRaw == config.prefix &&
            prev.suffixRaw == config.suffix
        ) {
            // Keep the previous component instances when the rendered ones
            // are structurally equal.
            val prefixStable = prev.prefix === prefix || prev.prefix == prefix
            val suffixStable = prev.suffix === suffix || prev.suffix == suffix
            if (prefixStable && suffixStable) {
                prev.tick = tick
                return prev
            }
            // Only the changed half takes the new component, and the unchanged half keeps its old
            // instance.
            val stitched = TeamSnapshot(
                tick = tick,
                prefixRaw = config.prefix,
                suffixRaw = config.suffix,
                supportsObjects = viewerSupportsObjects,
                prefix = if (prefixStable) prev.prefix else prefix,
                suffix = if (suffixStable) prev.suffix else suffix,
            )
            slot.team = stitched
            return stitched
        }

        val created = TeamSnapshot(
            tick = tick,
            prefixRaw = config.prefix,
            suffixRaw = config.suffix,
            supportsObjects = viewerSupportsObjects,
            prefix = prefix,
            suffix = suffix,
        )
        slot.team = created
        return created
    }

    fun renderLines(
        slot: TargetRenderSlot,
        config: NametagConfig,
        compiled: NametagConfig.CompiledTemplates,
        viewer: ViewerSession,
        targetUuid: UUID,
        tick: Long,
    ): Component {
        val templates = compiled.lines
        // With no templates, nothing is rendered or cached.
        if (templates.isEmpty()) return Component.empty()
        val lines = config.lines
        val viewerSupportsObjects = viewer.capabilities.supportsObjectComponents
        val prev = slot.display
        prev?.let { cached ->
            if (cached.tick == tick &&
                cached.supportsObjects == viewerSupportsObjects &&
                (cached.lines === lines || cached.lines == lines)
            ) {
                return cached.component
            }
        }
        val ctx = RenderContext(viewer, tick, targetUuid)
        val canReusePrev = prev != null &&
            prev.supportsObjects == viewerSupportsObjects &&
            (prev.lines === lines || prev.lines == lines)
        if (templates.size == 1) {
            val rendered = templates[0].render(ctx)
            if (canReusePrev) {
                if (prev!!.component === rendered || prev.component == rendered) {
                    prev.tick = tick
                    return prev.component
                }
            }
            // Single-line renders keep no per-line parts.
            slot.display = DisplaySnapshot(
                tick = tick,
                lines = lines,
                supportsObjects = viewerSupportsObjects,
                component = rendered,
                lineComponents = emptyArray(),
            )
            return rendered
        }

        // Multiline path: reuse the previous parts up to the first line whose
        // render is a different instance, then re-render the remaining lines.
        if (canReusePrev && prev!!.lineComponents.size == templates.size) {
            val prevParts = prev.lineComponents
            var firstChanged = -1
            var firstChangedComponent: Component? = null
            for (i in templates.indices) {
                val rendered = templates[i].render(ctx)
                if (rendered === prevParts[i]) continue
                firstChanged = i
                firstChangedComponent = rendered
                break
            }
            if (firstChanged == -1) {
                prev.tick = tick
                return prev.component
            }
            val parts = Array(templates.size) { index ->
                when {
                    index < firstChanged -> prevParts[index]
                    // firstChangedComponent is set whenever firstChanged is, so the render here is
                    // only a fallback.
                    index == firstChanged -> firstChangedComponent ?: templates[index].render(ctx)
                    else -> templates[index].render(ctx)
                }
            }
            val joined = Component.join(JoinConfiguration.newlines(), parts.asList())
            // If the joined result is equal anyway, the previous snapshot and its old parts are
            // kept and only its tick advances.
            if (prev.component == joined) {
                prev.tick = tick
                return prev.component
            }
            slot.display = DisplaySnapshot(
                tick = tick,
                lines = lines,
                supportsObjects = viewerSupportsObjects,
                component = joined,
                lineComponents = parts,
            )
            return joined
        }

        val parts = Array(templates.size) { templates[it].render(ctx) }
        val joined = Component.join(JoinConfiguration.newlines(), parts.asList())
        slot.display = DisplaySnapshot(
            tick = tick,
            lines = lines,
            supportsObjects = viewerSupportsObjects,
            component = joined,
            lineComponents = parts,
        )
        return joined
    }

    /**
     * Per-target render state.
     *
     * Lifecycle is mark-only: [invalidateTarget] sets [invalidated] but does
     * not null out the references that other threads are reading; entries
     * holding the slot pick up a fresh one on their next [resolveSlot].
     */
    internal class TargetRenderSlot(val generation: Long) {
        @Volatile var invalidated: Boolean = false
        /**
         * Starts at -1 so the first positive tick never matches and triggers a lookup.
         */
        @Volatile var snapshotTick: Long = -1L
        @Volatile var snapshotState: TargetPlayerState? = null
        @Volatile var display: DisplaySnapshot? = null
        @Volatile var team: TeamSnapshot? = null
    }

    internal class TeamSnapshot(
        /**
         * `var` so [renderTeam] can refresh the cached watermark without
         * allocating a new instance on the unchanged path.
         */
        @Volatile var tick: Long,
        val prefixRaw: String,
        val suffixRaw: String,
        val supportsObjects: Boolean,
        val prefix: Component,
        val suffix: Component,
    )

    internal class DisplaySnapshot(
        /** `var` for the same tick-only-update reason as [TeamSnapshot.tick]. */
        @Volatile var tick: Long,
        val lines: List<String>,
        val supportsObjects: Boolean,
        val component: Component,
        /** Per-line component parts. Empty when [component] came from a single-line render. */
        val lineComponents: Array<Component>,
    )

}
