/*
 * Shows each viewer a set of boss bars taken from the active profile's bossbar config, and keeps
 * the client's bars in step by sending add, update and remove calls through the engine's packet
 * backend. Each viewer has a BossbarState, made on join or lazily in tick, that holds the last
 * config, its compiled bars and the bars now shown, keyed by bar id. On each tick the config's
 * compiled bars are reused or built, every bar's condition is checked, and its fields are rendered
 * and diffed against the recorded state, so only changed fields produce packets. All changes to a
 * viewer's state happen while holding that state's monitor, which tick, onViewerQuit and
 * clearCaches all take.
 */
package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.surface.Surface
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.BossBarColor
import cc.veldator.placard.core.packet.BossBarFlag
import cc.veldator.placard.core.packet.BossBarOverlay
import cc.veldator.placard.core.packet.BossBarSpec
import cc.veldator.placard.core.text.plainText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent

public class BossbarSurface(
    private val engine: PlacardEngine,
) : Surface {
    override val id: String = "bossbar"

    /**
     * One state per viewer UUID, removed on quit; a tick recreates an entry only for the session
     * currently registered in the engine.
     */
    private val states = ConcurrentHashMap<UUID, BossbarState>()
    // Compiled bars per config; cleared wholesale once it holds 64 entries.
    private val compiledConfigs = ConcurrentHashMap<BossbarConfig, Array<CompiledBar>>(4)

    override fun onViewerJoin(viewer: ViewerSession) {
        // computeIfAbsent keeps a state that tick may already have created lazily for this viewer.
        states.computeIfAbsent(viewer.uuid) { BossbarState() }
    }

    override fun onViewerQuit(viewer: ViewerSession) {
        // The entry leaves the map before the lock is taken, so later ticks no longer find this
        // state; a tick can only make a new one if this session is still the one registered in
        // engine.viewers.
        val state = states.remove(viewer.uuid) ?: return
        // Take the same monitor as tick() so the final teardown cannot interleave with an
        // in-flight render of this viewer.
        synchronized(state) {
            removeAll(viewer.uuid, state)
        }
    }

    override fun onProfileChange(viewer: ViewerSession, profile: Profile?) {
        // Only marks the surface dirty; tick notices the new config because its cache check
        // compares config instances.
        viewer.markDirty(id)
    }

    public fun clearCaches() {
        // Clearing the shared cache and each viewer's last config forces a recompile on the next
        // tick, while activeBars are kept, so bars already on screen are updated in place rather
        // than added again.
        compiledConfigs.clear()
        for (state in states.values) {
            synchronized(state) {
                state.lastConfig = null
                state.lastCompiled = null
            }
        }
    }

    override fun tick(viewer: ViewerSession) {
        val state = states[viewer.uuid] ?: run {
            // onViewerJoin не успел создать state, но сессия может быть реальной: делаем
            // ленивое создание только по identity той же сессии, которая сейчас в реестре.
            val liveSession = engine.viewers[viewer.uuid]
            // The identity check ignores a stale or different session object for the same UUID, so
            // a tick for a session that has quit cannot bring its state back.
            if (liveSession !== viewer) return
            states.computeIfAbsent(viewer.uuid) { BossbarState() }
        }

        // Serialise the whole render against onViewerQuit's removeAll on this viewer's state.
        synchronized(state) {
            // Disabling removes every shown bar but keeps the state, so enabling the surface again
            // adds them back as new bars.
            if (!viewer.isSurfaceEnabled(id)) { removeAll(viewer.uuid, state); return }
            val cfg = viewer.activeProfile?.surfaceConfig(id) as? BossbarConfig
            // A missing config, one of another type, or an empty bar list all clear the viewer's
            // bars.
            if (cfg == null || cfg.bars.isEmpty()) { removeAll(viewer.uuid, state); return }

            // This fast path needs the very same config instance; an equal but new instance goes
            // through compiledFor, which looks it up by equals.
            val compiled = if (state.lastConfig === cfg && state.lastCompiled != null) state.lastCompiled!!
                           else compiledFor(cfg).also { state.lastConfig = cfg; state.lastCompiled = it }

            // One context, holding the current engine tick, is shared by every bar rendered in
            // this pass.
            val ctx = RenderContext(viewer = viewer, tick = engine.currentTick())

            // Идентичность bossbar сохраняется по bar.id между тиками (UUID per bar), так что
            // для каждого видимого bar либо add (новый вид), либо incremental update (если
            // значение поменялось).
            // Up to 32 bars, visibility is tracked as a bit per bar index; beyond that, as a set of ids.
            val useMask = compiled.size <= 32
            var visibleMask = 0
            var visibleCount = 0
            var visibleSet: HashSet<String>? = null
            var activeBars = state.activeBars

            for (i in compiled.indices) {
                val compiledBar = compiled[i]
                val bar = compiledBar.bar
                if (!bar.condition.evaluate(viewer)) continue
                // visibleCount counts distinct ids, as bars sharing an id share one client bar.
                if (useMask) {
                    val seen = (0 until i).any { (visibleMask and (1 shl it)) != 0 && compiled[it].bar.id == bar.id }
                    if (!seen) visibleCount++
                    // Example: if bars 0 and 3 are visible, the mask is 1 or 8, which is 9; bit 31
                    // is the highest one used when there are 32 bars.
                    visibleMask = visibleMask or (1 shl i)
                } else {
                    // The set is allocated only when there are more than 32 bars and at least one
                    // of them is visible.
                    if (visibleSet == null) visibleSet = HashSet(compiled.size)
                    if (visibleSet.add(bar.id)) visibleCount++
                }
                // If two bars share an id, the second finds the entry the first one just added and
                // updates it, so only one client bar is shown for that id.
                val existing = activeBars?.get(bar.id)

                val title = compiledBar.titleTemplate.render(ctx)
                // A literal progress was parsed at compile time; a template value is re-parsed only
                // when its rendered Component instance changes.
                val tp = compiledBar.progressTemplate
                val tpComp = tp?.render(ctx)
                val progress: Float = compiledBar.staticProgress
                    ?: when {
                        // A template that returns the same Component instance as last tick reuses
                        // the value parsed then, with no string work.
                        existing != null && tpComp != null && existing.lastProgressComp === tpComp ->
                            existing.lastProgress
                        // Example: a rendered "75" is parsed as 0.75, and a rendered "abc" gives
                        // 1.
                        tpComp != null -> parseProgress(fastPlainText(tpComp).trim())
                        else -> 1f
                    }
                // Same as progress; an unknown color name falls back to PURPLE.
                val tc = compiledBar.colorTemplate
                val tcComp = tc?.render(ctx)
                val color: BossBarColor = compiledBar.staticColor
                    ?: when {
                        existing != null && tcComp != null && existing.lastColorComp === tcComp ->
                            existing.lastColor
                        tcComp != null ->
                            COLOR_MAP[fastPlainText(tcComp).trim().uppercase()] ?: BossBarColor.PURPLE
                        else -> BossBarColor.PURPLE
                    }
                // Same as color; an unknown overlay name falls back to PROGRESS.
                val to = compiledBar.overlayTemplate
                val toComp = to?.render(ctx)
                val overlay: BossBarOverlay = compiledBar.staticOverlay
                    ?: when {
                        existing != null && toComp != null && existing.lastOverlayComp === toComp ->
                            existing.lastOverlay
                        toComp != null ->
                            OVERLAY_MAP[fastPlainText(toComp).trim().uppercase()] ?: BossBarOverlay.PROGRESS
                        else -> BossBarOverlay.PROGRESS
                    }
                val flags = bar.flags

                if (existing == null) {
                    // Each bar gets a fresh random UUID per viewer; it identifies the client bar
                    // in every later update and in the final remove.
                    val uuid = UUID.randomUUID()
                    engine.packetBackend.bossbars.add(viewer.uuid, BossBarSpec(uuid, title, progress, color, overlay, flags))
                    if (activeBars == null) {
                        activeBars = LinkedHashMap(4)
                        state.activeBars = activeBars
                    }
                    // The entry records exactly what was sent, so later ticks compare against the
                    // client's current view.
                    activeBars[bar.id] = ActiveBarState(uuid, title, progress, color, overlay, flags,
                        lastProgressComp = tpComp, lastColorComp = tcComp, lastOverlayComp = toComp)
                } else {
                    // The template Component instances are recorded unconditionally,
                    // independent of the packet updates below.
                    existing.lastProgressComp = tpComp
                    existing.lastColorComp = tcComp
                    existing.lastOverlayComp = toComp
                    // The reference check is done first to skip the equals walk on the Component
                    // when the template returns the same instance.
                    if (existing.lastTitle !== title && existing.lastTitle != title) {
                        existing.lastTitle = title
                        engine.packetBackend.bossbars.updateTitle(viewer.uuid, existing.uuid, title)
                    }
                    // Example: going from 0.5000 to 0.5003 is a change of 0.0003, which is below
                    // 5e-4, so no packet is sent and lastProgress stays at 0.5000; small steps are
                    // therefore measured from the last value sent, not the last value rendered.
                    if (abs(existing.lastProgress - progress) > PROGRESS_EPSILON) {
                        existing.lastProgress = progress
                        engine.packetBackend.bossbars.updateProgress(viewer.uuid, existing.uuid, progress)
                    }
                    // Color and overlay travel in one style packet, so a change to either one
                    // sends both.
                    if (existing.lastColor != color || existing.lastOverlay != overlay) {
                        existing.lastColor = color
                        existing.lastOverlay = overlay
                        engine.packetBackend.bossbars.updateStyle(viewer.uuid, existing.uuid, color, overlay)
                    }
                    if (existing.lastFlags != flags) {
                        existing.lastFlags = flags
                        engine.packetBackend.bossbars.updateFlags(viewer.uuid, existing.uuid, flags)
                    }
                }
            }

            // Удаляем bar'ы, которые перестали быть видимы.
            if (activeBars != null && activeBars.size > visibleCount) {
                val iter = activeBars.entries.iterator()
                while (iter.hasNext()) {
                    val (barId, active) = iter.next()
                    val stillVisible = if (useMask) {
                        var found = false
                        // With the mask, an id is found by looking over the visible indices; this
                        // costs at most 32 comparisons per entry.
                        for (i in compiled.indices) {
                            if ((visibleMask and (1 shl i)) != 0 && compiled[i].bar.id == barId) {
                                found = true
                                break
                            }
                        }
                        found
                    } else {
                        // A null set means no bar was visible this tick, so every entry is
                        // removed.
                        visibleSet?.contains(barId) ?: false
                    }
                    if (!stillVisible) {
                        engine.packetBackend.bossbars.remove(viewer.uuid, active.uuid)
                        // Removing through the iterator lets entries be dropped during the walk
                        // without a ConcurrentModificationException.
                        iter.remove()
                    }
                }
            }
        }
    }

    private fun compiledFor(cfg: BossbarConfig): Array<CompiledBar> {
        // Lookup uses BossbarConfig's equals and hashCode, so viewers with equal configs share one
        // compiled array.
        compiledConfigs[cfg]?.let { return it }
        // Example: with 64 configs cached, the next new config clears the map and is stored alone,
        // leaving a size of 1.
        if (compiledConfigs.size >= 64) compiledConfigs.clear()
        val arr = Array(cfg.bars.size) { i -> compileBar(cfg.bars[i]) }
        // If two threads compile the same config at once, the array stored first wins and both
        // callers return it.
        return compiledConfigs.putIfAbsent(cfg, arr) ?: arr
    }

    // Static components are normally a single minimal TextComponent; reading .content() skips
    // the tree walk. Components with children fall back to the full plain-text conversion.
    private fun fastPlainText(c: Component): String =
        if (c is TextComponent && c.children().isEmpty()) c.content() else c.plainText()

    /**
     * The map stays allocated and is only emptied, so the state can be used again on a later tick.
     */
    private fun removeAll(viewer: UUID, state: BossbarState) {
        val active = state.activeBars
        if (active == null || active.isEmpty()) return
        for (a in active.values) {
            engine.packetBackend.bossbars.remove(viewer, a.uuid)
        }
        active.clear()
    }

    private fun compileBar(bar: BossbarDefinition): CompiledBar {
        val titleT = engine.templates.compile(bar.text)
        // progress / color / overlay are either resolved once here (literal-only values) or
        // compiled to a template, after trimming.
        val progressStr = bar.progress.trim()
        // Example: "50" is parsed here once to 0.5, while a value such as "%x%" is dynamic and
        // compiled as a template.
        val staticProgress = if (!isDynamicRaw(progressStr)) parseProgress(progressStr) else null
        val progressT = if (staticProgress == null) engine.templates.compile(progressStr) else null
        val colorStr = bar.color.trim()
        val staticColor = if (!isDynamicRaw(colorStr)) {
            // Keys are enum constant names, so a literal is matched case-insensitively after
            // uppercasing.
            COLOR_MAP[colorStr.uppercase()] ?: BossBarColor.PURPLE
        } else null
        val colorT = if (staticColor == null) engine.templates.compile(colorStr) else null
        val overlayStr = bar.overlay.trim()
        val staticOverlay = if (!isDynamicRaw(overlayStr)) {
            OVERLAY_MAP[overlayStr.uppercase()] ?: BossBarOverlay.PROGRESS
        } else null
        val overlayT = if (staticOverlay == null) engine.templates.compile(overlayStr) else null
        return CompiledBar(
            bar = bar,
            titleTemplate = titleT,
            staticProgress = staticProgress,
            progressTemplate = progressT,
            staticColor = staticColor,
            colorTemplate = colorT,
            staticOverlay = staticOverlay,
            overlayTemplate = overlayT,
        )
    }

    // A value containing tag, placeholder or legacy color characters is treated as dynamic
    // and compiled as a template.
    private fun isDynamicRaw(trimmed: String): Boolean {
        // Example: "&a" or "<red>" makes the value dynamic, whereas a plain word is resolved once
        // when the bar is compiled.
        return trimmed.contains('<') || trimmed.contains('%') || trimmed.contains('&') || trimmed.contains('§')
    }

    private fun parseProgress(raw: String): Float {
        // A comma is accepted as the decimal separator, so "0,5" gives 0.5; text that is not a
        // number gives a full bar of 1.
        val v = raw.replace(',', '.').toFloatOrNull() ?: return 1f
        // NaN and infinite values also give 1.
        if (!abs(v).isFinite()) return 1f
        // Values above 1 are read as percentages: "75" gives 0.75, "150" gives 1.5 and is clamped
        // to 1, and "1.5" gives 0.015; negative values are clamped to 0.
        val norm = if (v > 1f) v / 100f else v
        return norm.coerceIn(0f, 1f)
    }

    /**
     * Everything needed to render one bar, built once per config so that a tick only renders
     * templates.
     */
    private class CompiledBar(
        val bar: BossbarDefinition,
        val titleTemplate: Template,
        // A literal-only static skips its Template; the parse is hoisted to compile-time. Exactly
        // one of each (Template vs Static) pair is non-null per field.
        val staticProgress: Float?,
        val progressTemplate: Template?,
        val staticColor: BossBarColor?,
        val colorTemplate: Template?,
        val staticOverlay: BossBarOverlay?,
        val overlayTemplate: Template?,
    )

    /**
     * Per-viewer data; every field is read and written only under this object's monitor.
     */
    private class BossbarState {
        var lastConfig: BossbarConfig? = null
        var lastCompiled: Array<CompiledBar>? = null
        /**
         * Stays null until the first bar is added; it maps bar id to the client bar shown for it,
         * in insertion order.
         */
        var activeBars: LinkedHashMap<String, ActiveBarState>? = null
    }

    /**
     * One per bar shown to the viewer, holding its client UUID and the last values sent.
     */
    private class ActiveBarState(
        val uuid: UUID,
        var lastTitle: Component,
        var lastProgress: Float,
        var lastColor: BossBarColor,
        var lastOverlay: BossBarOverlay,
        var lastFlags: Set<BossBarFlag>,
        // The progress/color/overlay template Components last rendered; null when the field
        // has no template.
        var lastProgressComp: Component? = null,
        var lastColorComp: Component? = null,
        var lastOverlayComp: Component? = null,
    )

    private companion object {
        // Smallest progress change that sends an update packet.
        const val PROGRESS_EPSILON: Float = 5e-4f

        /**
         * Built from the enum's names, so it always covers every BossBarColor constant.
         */
        val COLOR_MAP: Map<String, BossBarColor> = BossBarColor.entries.associateBy { it.name }

        // Accepts both NOTCHED_n and SEGMENTED_n spellings; SOLID is an alias of PROGRESS.
        val OVERLAY_MAP: Map<String, BossBarOverlay> = mapOf(
            "PROGRESS" to BossBarOverlay.PROGRESS,
            "SOLID" to BossBarOverlay.PROGRESS,
            "NOTCHED_6" to BossBarOverlay.NOTCHED_6, "SEGMENTED_6" to BossBarOverlay.NOTCHED_6,
            "NOTCHED_10" to BossBarOverlay.NOTCHED_10, "SEGMENTED_10" to BossBarOverlay.NOTCHED_10,
            "NOTCHED_12" to BossBarOverlay.NOTCHED_12, "SEGMENTED_12" to BossBarOverlay.NOTCHED_12,
            "NOTCHED_20" to BossBarOverlay.NOTCHED_20, "SEGMENTED_20" to BossBarOverlay.NOTCHED_20,
        )
    }
}
