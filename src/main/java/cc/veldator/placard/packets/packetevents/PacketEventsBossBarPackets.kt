/*
 * Turns backend-neutral boss bar requests into PacketEvents boss bar packets and hands each one to
 * the injected `send` callback, addressed to a single viewer. Every method builds one wrapper
 * keyed by the bar's UUID, with the action that matches the request, and fills in only the fields
 * that action carries. The private `map` extensions translate the core color, overlay and flag
 * enums into their Adventure counterparts. The class keeps no per-viewer state.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.core.packet.BossBarColor
import cc.veldator.placard.core.packet.BossBarFlag
import cc.veldator.placard.core.packet.BossBarOverlay
import cc.veldator.placard.core.packet.BossBarPackets
import cc.veldator.placard.core.packet.BossBarSpec
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBossBar
import java.util.EnumSet
import java.util.UUID
import kotlin.math.abs
import net.kyori.adventure.bossbar.BossBar
import net.kyori.adventure.text.Component

/**
 * [BossBarPackets] backed by PacketEvents.
 */
public class PacketEventsBossBarPackets(
    private val send: (UUID, PacketWrapper<*>) -> Unit,
) : BossBarPackets {

    /**
     * Creates the bar on the viewer's client with every property set at once, so later update
     * calls can change single aspects of that same bar UUID.
     */
    override fun add(viewer: UUID, spec: BossBarSpec) {
        val wrapper = WrapperPlayServerBossBar(spec.uuid, WrapperPlayServerBossBar.Action.ADD).apply {
            title = spec.title
            // Progress goes through safeProgress, so 1.5 becomes 1.0, -0.2 becomes 0.0, and NaN or
            // either infinity becomes 1.0.
            health = safeProgress(spec.progress)
            color = spec.color.map()
            overlay = spec.overlay.map()
            flags = spec.flags.map()
        }
        // Sending is left to the callback; this class neither queues nor retries packets.
        send(viewer, wrapper)
    }

    /**
     * Only the bar UUID is needed, because a REMOVE packet carries no other fields.
     */
    override fun remove(viewer: UUID, uuid: UUID) {
        send(viewer, WrapperPlayServerBossBar(uuid, WrapperPlayServerBossBar.Action.REMOVE))
    }

    override fun updateTitle(viewer: UUID, uuid: UUID, title: Component) {
        send(viewer, WrapperPlayServerBossBar(uuid, WrapperPlayServerBossBar.Action.UPDATE_TITLE).apply {
            this.title = title
        })
    }

    /**
     * Uses the same clamping as add, so an update can never push the bar outside [0, 1].
     */
    override fun updateProgress(viewer: UUID, uuid: UUID, progress: Float) {
        send(viewer, WrapperPlayServerBossBar(uuid, WrapperPlayServerBossBar.Action.UPDATE_HEALTH).apply {
            health = safeProgress(progress)
        })
    }

    /**
     * Clamps a finite progress to `[0, 1]`; non-finite values ([Float.POSITIVE_INFINITY],
     * [Float.NaN]) become a full bar.
     */
    private fun safeProgress(value: Float): Float =
        if (abs(value) <= Float.MAX_VALUE) value.coerceIn(0f, 1f) else 1f

    /**
     * Color and overlay always travel together in one UPDATE_STYLE packet, so callers must pass
     * both even when only one changes.
     */
    override fun updateStyle(viewer: UUID, uuid: UUID, color: BossBarColor, overlay: BossBarOverlay) {
        send(viewer, WrapperPlayServerBossBar(uuid, WrapperPlayServerBossBar.Action.UPDATE_STYLE).apply {
            this.color = color.map()
            this.overlay = overlay.map()
        })
    }

    /**
     * The whole flag set is sent, replacing the previous flags; an empty set clears them all.
     */
    override fun updateFlags(viewer: UUID, uuid: UUID, flags: Set<BossBarFlag>) {
        send(viewer, WrapperPlayServerBossBar(uuid, WrapperPlayServerBossBar.Action.UPDATE_FLAGS).apply {
            this.flags = flags.map()
        })
    }

    /**
     * The `when` has no else branch, so adding a BossBarColor constant fails compilation here
     * until it is mapped.
     */
    private fun BossBarColor.map(): BossBar.Color = when (this) {
        BossBarColor.PINK -> BossBar.Color.PINK
        BossBarColor.BLUE -> BossBar.Color.BLUE
        BossBarColor.RED -> BossBar.Color.RED
        BossBarColor.GREEN -> BossBar.Color.GREEN
        BossBarColor.YELLOW -> BossBar.Color.YELLOW
        BossBarColor.PURPLE -> BossBar.Color.PURPLE
        BossBarColor.WHITE -> BossBar.Color.WHITE
    }

    private fun BossBarOverlay.map(): BossBar.Overlay = when (this) {
        BossBarOverlay.PROGRESS -> BossBar.Overlay.PROGRESS
        BossBarOverlay.NOTCHED_6 -> BossBar.Overlay.NOTCHED_6
        BossBarOverlay.NOTCHED_10 -> BossBar.Overlay.NOTCHED_10
        BossBarOverlay.NOTCHED_12 -> BossBar.Overlay.NOTCHED_12
        BossBarOverlay.NOTCHED_20 -> BossBar.Overlay.NOTCHED_20
    }

    /**
     * Each core flag is copied one by one into an Adventure flag set; duplicate flags cannot occur
     * because the source is a Set.
     */
    private fun Set<BossBarFlag>.map(): EnumSet<BossBar.Flag> {
        // An empty input returns the shared companion instance instead of allocating a new set.
        if (isEmpty()) return EMPTY_FLAGS
        val out = EnumSet.noneOf(BossBar.Flag::class.java)
        for (flag in this) {
            when (flag) {
                BossBarFlag.DARKEN_SCREEN -> out.add(BossBar.Flag.DARKEN_SCREEN)
                BossBarFlag.PLAY_BOSS_MUSIC -> out.add(BossBar.Flag.PLAY_BOSS_MUSIC)
                BossBarFlag.CREATE_WORLD_FOG -> out.add(BossBar.Flag.CREATE_WORLD_FOG)
            }
        }
        return out
    }

    /**
     * Holds the one empty flag set that every flagless conversion returns.
     */
    private companion object {
        /** Shared empty flag set, handed out whenever a bar has no flags. */
        val EMPTY_FLAGS: EnumSet<BossBar.Flag> = EnumSet.noneOf(BossBar.Flag::class.java)
    }
}
