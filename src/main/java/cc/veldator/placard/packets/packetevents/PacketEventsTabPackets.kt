/*
 * Turns backend-neutral tab list requests into PacketEvents player-info, player-info-remove and
 * header/footer packets for one viewer at a time. Every packet goes out through the injected
 * `send` callback. Updates to real players are grouped by a 3-bit action mask, and each mask picks
 * a prebuilt action set from ACTION_SETS. Fake entries are added with a full profile, and the
 * `supportsListOrder` callback decides per viewer whether the list-order action is included. All
 * action sets are shared companion constants, and the class keeps no per-viewer state.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.core.packet.TabFakeEntry
import cc.veldator.placard.core.packet.TabPackets
import cc.veldator.placard.core.packet.TabPlayerUpdate
import com.github.retrooper.packetevents.protocol.player.GameMode
import com.github.retrooper.packetevents.protocol.player.TextureProperty
import com.github.retrooper.packetevents.protocol.player.UserProfile
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.PlayerInfo
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerListHeaderAndFooter
import java.util.EnumSet
import java.util.UUID
import net.kyori.adventure.text.Component

/**
 * [TabPackets] backed by PacketEvents.
 *
 * Every `PLAYER_INFO_UPDATE` is built with a fixed, shared `EnumSet<Action>`.
 */
public class PacketEventsTabPackets(
    private val send: (UUID, PacketWrapper<*>) -> Unit,
    /**
     * Whether the viewer's client accepts the `UPDATE_LIST_ORDER` action; viewers that don't get
     * fake entries without it.
     */
    private val supportsListOrder: (UUID) -> Boolean = { true },
) : TabPackets {

    // Both header and footer are always sent together in a single packet.
    override fun sendHeaderFooter(viewer: UUID, header: Component, footer: Component) {
        send(viewer, WrapperPlayServerPlayerListHeaderAndFooter(header, footer))
    }

    // Builds either one packet or one packet per distinct mask, and sends nothing when the list is
    // empty or every update has mask 0.
    override fun sendPlayerInfoBatch(viewer: UUID, updates: List<TabPlayerUpdate>) {
        if (updates.isEmpty()) return
        // Each wrapper's EnumSet<Action> is fixed at construction, so a mixed-action batch can't be
        // a single packet. If all updates share one nonempty mask, a single packet is sent;
        // otherwise updates are bucketed into one packet per distinct nonempty mask.
        var singleMask = -1
        // The first pass only classifies the batch. singleMask stays -1 if all masks are 0, takes
        // the common mask if all nonzero masks match, and becomes -2 as soon as two nonzero masks
        // differ.
        for (u in updates) {
            val m = actionMask(u)
            if (m == 0) continue
            if (singleMask == -1) singleMask = m
            else if (singleMask != m) { singleMask = -2; break }
        }
        // An update with mask 0 asks for no change, so a batch made only of such updates sends no
        // packet.
        if (singleMask == -1) return
        if (singleMask > 0) {
            val infos = ArrayList<PlayerInfo>(updates.size)
            // Mask-0 updates are dropped here too. For example, masks [1, 0, 1] produce one packet
            // with the display name action and two entries.
            for (u in updates) if (actionMask(u) != 0) infos.add(u.toPlayerInfo())
            send(viewer, WrapperPlayServerPlayerInfoUpdate(ACTION_SETS[singleMask], infos))
            return
        }
        // Buckets are allocated on demand, only for masks that actually occur.
        val buckets = arrayOfNulls<MutableList<PlayerInfo>>(8)
        for (u in updates) {
            val m = actionMask(u)
            if (m == 0) continue
            (buckets[m] ?: ArrayList<PlayerInfo>().also { buckets[m] = it }).add(u.toPlayerInfo())
        }
        // Packets go out in ascending mask order, not in input order. For example, masks [4, 1, 4]
        // send the mask-1 packet first, then one packet with both mask-4 entries.
        for (m in 1 until 8) buckets[m]?.let {
            send(viewer, WrapperPlayServerPlayerInfoUpdate(ACTION_SETS[m], it))
        }
    }

    // Bit 1 stands for display name, bit 2 for list order and bit 4 for latency. The result
    // indexes ACTION_SETS directly, so these bits must stay in step with the companion
    // initializer.
    private fun actionMask(u: TabPlayerUpdate): Int {
        var m = 0
        if (u.updateDisplayName) m = m or 1
        if (u.updateListOrder) m = m or 2
        if (u.updateLatency) m = m or 4
        return m
    }

    // Every field is filled, although the packet's action set decides which ones apply.
    // listed=true and SURVIVAL are fixed fillers, while latency, display name and order come from
    // the update.
    private fun TabPlayerUpdate.toPlayerInfo(): PlayerInfo = PlayerInfo(
        // Profile without name or textures; only the target UUID identifies the entry.
        UserProfile(target, null),
        /* listed = */ true,
        latency,
        GameMode.SURVIVAL,
        displayName,
        /* chatSession = */ null,
        listOrder,
    )

    // Sends all entries in one packet with the same action set, so every fake entry is added,
    // listed and given latency and a display name together.
    override fun addFakeEntries(viewer: UUID, entries: List<TabFakeEntry>) {
        if (entries.isEmpty()) return
        // A textures property is attached only when textureValue has content; a null or blank
        // value gives a profile with no properties. The signature is passed as given.
        val infos = entries.map { e ->
            val props = if (e.textureValue.isNullOrBlank()) mutableListOf()
            else mutableListOf(TextureProperty("textures", e.textureValue, e.textureSignature))
            PlayerInfo(
                UserProfile(e.uuid, e.name, props),
                true,
                e.latency,
                GameMode.SURVIVAL,
                e.displayName,
                null,
                e.listOrder,
            )
        }
        // Legacy viewers get no list-order action, and the listOrder already set on each
        // PlayerInfo is then not selected by the packet.
        val actions = if (supportsListOrder(viewer)) ADD_FAKE_ACTIONS else ADD_FAKE_ACTIONS_LEGACY
        send(viewer, WrapperPlayServerPlayerInfoUpdate(actions, infos))
    }

    // Does nothing for an empty list; otherwise all UUIDs go into one remove packet.
    override fun removeFakeEntries(viewer: UUID, uuids: List<UUID>) {
        if (uuids.isEmpty()) return
        send(viewer, WrapperPlayServerPlayerInfoRemove(uuids))
    }

    // Shows or hides existing entries without adding or removing them, using a single packet for
    // all targets.
    override fun setPlayersListed(viewer: UUID, targets: List<UUID>, listed: Boolean) {
        if (targets.isEmpty()) return
        // Only the listed flag matters under LISTED_ACTIONS, so latency 0, SURVIVAL and the null
        // display name are placeholders.
        val infos = targets.map { uuid ->
            PlayerInfo(UserProfile(uuid, null), listed, 0, GameMode.SURVIVAL, null, null)
        }
        send(viewer, WrapperPlayServerPlayerInfoUpdate(LISTED_ACTIONS, infos))
    }

    // These sets are built once and reused in every packet built by this class.
    private companion object {
        /** Action sets for every combination of display name (1), list order (2) and latency (4),
         *  indexed by [actionMask]. Shared across packets. */
        val ACTION_SETS: Array<EnumSet<WrapperPlayServerPlayerInfoUpdate.Action>> = Array(8) { m ->
            EnumSet.noneOf(WrapperPlayServerPlayerInfoUpdate.Action::class.java).apply {
                // The bits follow actionMask. For example, index 5 (1 + 4) holds the display name
                // and latency actions.
                if (m and 1 != 0) add(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME)
                if (m and 2 != 0) add(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LIST_ORDER)
                if (m and 4 != 0) add(WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY)
            }
        }

        /** Action set for fake entries on clients that support `UPDATE_LIST_ORDER`. */
        val ADD_FAKE_ACTIONS: EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> = EnumSet.of(
            WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LIST_ORDER,
        )

        /** Action set for fake entries on clients that do not support `UPDATE_LIST_ORDER`. */
        val ADD_FAKE_ACTIONS_LEGACY: EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> = EnumSet.of(
            WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME,
        )

        /**
         * Used only by setPlayersListed, so those packets change visibility alone.
         */
        val LISTED_ACTIONS: EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> = EnumSet.of(
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
        )
    }
}
