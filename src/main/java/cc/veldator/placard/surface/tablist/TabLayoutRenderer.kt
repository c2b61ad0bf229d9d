/*
 * Renders a fixed grid of fake tab-list entries for each viewer. Slots are filled from static
 * fixed-slot templates and from sorted online players split into groups, and real players are
 * hidden from that viewer's list. Each tick, tick() gets the compiled layout from a cache and a
 * group snapshot shared by every viewer with the same key in that tick and roster version. It
 * writes names, pings and skins into the viewer's work buffers, then either spawns every slot or
 * sends only what changed since the baselines kept in LayoutViewerState. onRosterChange must be
 * called on join or quit, and deactivate undoes one viewer's entries and state.
 */
package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.text.Template
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.TabFakeEntry
import cc.veldator.placard.core.packet.TabPlayerUpdate
import cc.veldator.placard.core.text.SkinProfile
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import net.kyori.adventure.text.Component
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 将当前 roster 渲染到虚拟块状分组列表。
 */
public class TabLayoutRenderer(
    private val engine: PlacardEngine,
) {
    /**
     * Compiled layouts keyed by layout config. The map is cleared outright once it reaches 32
     * entries.
     */
    private val compiledLayouts = ConcurrentHashMap<TabLayoutConfig, CompiledLayout>(4)
    /**
     * Group snapshots shared across viewers. An entry is valid only for the tick and roster
     * version stored inside it.
     */
    private val groupSnapshots = ConcurrentHashMap<SnapshotKey, CachedGroupSnapshot>(4)
    /**
     * Overflow templates keyed by raw text after the remaining count has been substituted, so each
     * distinct count compiles once. The map is cleared at 128 entries.
     */
    private val overflowTemplates = ConcurrentHashMap<String, Template>(16)
    /**
     * Starts at 1, so it never equals the -1 that LayoutViewerState uses to mean "never
     * reconciled".
     */
    private val rosterVersion = AtomicLong(1)

    /**
     * 玩家进入/退出事件后调用，使当前 tick 的组 roster 快照立即失效。
     */
    public fun onRosterChange() {
        // The bump makes every cached snapshot stale and every viewer's lastRosterVersion
        // mismatch, so hidden-player reconciliation reruns on the next tick.
        rosterVersion.incrementAndGet()
        groupSnapshots.clear()
    }

    /**
     * 清空已编译布局、溢出模板和 roster 内容快照缓存。
     */
    public fun clearCaches() {
        compiledLayouts.clear()
        groupSnapshots.clear()
        overflowTemplates.clear()
        // Bumping the version here forces each viewer to reconcile hidden players again, even
        // though the snapshots were already dropped.
        rosterVersion.incrementAndGet()
    }

    /**
     * 返回观察者匹配的第一个布局（配置顺序即优先级）。
     */
    public fun selectLayout(viewer: ViewerSession, config: TablistConfig): TabLayoutConfig? {
        if (config.layouts.isEmpty()) return null
        // Config order decides priority: the first layout whose condition passes for this viewer
        // wins, and null is returned when none passes.
        for (layout in config.layouts) {
            if (layout.condition.evaluate(viewer)) return layout
        }
        return null
    }

    /**
     * 渲染当前 tick 的布局槽位，并向观察者发送差分更新。
     *
     * @param viewer 观察者
     * @param config 全量 tablist 配置
     * @param layout 当前布局
     * @param state 观察者持久布局状态
     * @param pendingAdded 新加入列表、需要强制隐藏的条目
     * @param tick 当前 tick
     */
    public fun tick(
        viewer: ViewerSession,
        config: TablistConfig,
        layout: TabLayoutConfig,
        state: LayoutViewerState,
        pendingAdded: MutableSet<UUID>?,
        tick: Long,
    ) {
        // slotCount must not exceed 80, because SLOT_UUIDS and SLOT_NAMES are indexed directly by
        // slot.
        val slotCount = layout.slotCount
        val compiled = compiledLayout(layout)
        val snapshot = getGroupSnapshot(viewer, config, layout, compiled, tick)
        // The work buffers are reused across ticks and may be larger than slotCount. Only the
        // first slotCount entries are reset and read.
        state.ensureBuffers(slotCount)
        val names = state.workNames
        val pings = state.workPings
        val skins = state.workSkins
        val defaultSkin = resolveSkin(layout.defaultSkin, viewer, null)
        // Every slot starts blank, with the empty-slot ping and the default skin. This way slots
        // not written this tick never keep content from an earlier tick.
        for (i in 0 until slotCount) {
            names[i] = Component.empty()
            pings[i] = layout.emptySlotPing
            skins[i] = defaultSkin
        }
        val viewerCtx = RenderContext(viewer, tick)
        // Fixed slots are written before player slots. If a group maps a player onto the same
        // visual index, the player's content overwrites the fixed slot.
        for (fs in compiled.fixedSlots) {
            val idx = fs.visualIndex
            names[idx] = fs.template.render(viewerCtx)
            pings[idx] = fs.ping
            skins[idx] = if (fs.skinSpec != null) resolveSkin(fs.skinSpec, viewer, null) else defaultSkin
        }
        val filledSlots = snapshot.filledSlots
        for (i in filledSlots.indices) {
            val fs = filledSlots[i]
            val idx = fs.visualIndex
            names[idx] = fs.displayName
            pings[idx] = fs.ping
            // A null skin means none was resolved for the player, which includes every overflow
            // slot. The slot then falls back to the layout default.
            skins[idx] = fs.skin ?: defaultSkin
        }
        // Hiding real players runs before any spawn or diff, so hide packets go out even on a tick
        // where the fake entries are fully re-spawned.
        syncHiddenRealPlayers(viewer, snapshot, state, pendingAdded)
        // A full spawn is needed on first activation or when the slot count changed. An example is
        // switching from a 60-slot to an 80-slot layout, since the baseline arrays are sized to
        // the old count.
        val needFullSpawn = !state.active || state.spawnedCount != slotCount
        if (needFullSpawn) {
            if (state.spawnedCount > 0) {
                // The old entries are removed by their slot UUIDs before new ones are added with
                // the same UUIDs.
                engine.packetBackend.tab.removeFakeEntries(viewer.uuid, slotUuids(state.spawnedCount))
            }
            val entries = ArrayList<TabFakeEntry>(slotCount)
            val lastNames = arrayOfNulls<Component>(slotCount)
            val lastPings = IntArray(slotCount)
            val lastSkins = arrayOfNulls<String>(slotCount)
            for (i in 0 until slotCount) {
                val name = names[i] ?: Component.empty()
                val ping = pings[i]
                val skin = skins[i]
                val skinVal = skin?.textureValue
                lastNames[i] = name
                lastPings[i] = ping
                lastSkins[i] = skinVal
                entries.add(
                    TabFakeEntry(
                        uuid = SLOT_UUIDS[i],
                        name = SLOT_NAMES[i],
                        displayName = name,
                        latency = ping,
                        listOrder = slotCount - i,
                        textureValue = skinVal,
                        textureSignature = skin?.textureSignature,
                    ),
                )
            }
            engine.packetBackend.tab.addFakeEntries(viewer.uuid, entries)
            state.active = true
            state.spawnedCount = slotCount
            state.lastDisplayNames = lastNames
            state.lastPings = lastPings
            state.lastSkinValues = lastSkins
            // The baselines now hold exactly what was sent, so the next tick can compare against
            // them.
            return
        }
        var skinReaddUuids: ArrayList<UUID>? = null
        var skinReaddEntries: ArrayList<TabFakeEntry>? = null
        var updates: ArrayList<TabPlayerUpdate>? = null
        val lastNames = state.lastDisplayNames
        val lastPings = state.lastPings
        val lastSkins = state.lastSkinValues
        // In the diff path, spawnedCount equals slotCount, so the baseline arrays have exactly
        // slotCount entries.
        for (i in 0 until slotCount) {
            val name = names[i] ?: Component.empty()
            val ping = pings[i]
            val skin = skins[i]
            val skinVal = skin?.textureValue
            // A skin change is sent by removing the entry and adding it again with the new skin,
            // carrying the current name and ping as well. The name and ping checks are then
            // skipped for that slot.
            if (lastSkins[i] != skinVal) {
                if (skinReaddUuids == null) {
                    skinReaddUuids = ArrayList(4)
                    skinReaddEntries = ArrayList(4)
                }
                skinReaddUuids.add(SLOT_UUIDS[i])
                skinReaddEntries!!.add(
                    TabFakeEntry(
                        uuid = SLOT_UUIDS[i],
                        name = SLOT_NAMES[i],
                        displayName = name,
                        latency = ping,
                        listOrder = slotCount - i,
                        textureValue = skinVal,
                        textureSignature = skin?.textureSignature,
                    ),
                )
                lastSkins[i] = skinVal
                lastNames[i] = name
                lastPings[i] = ping
                continue
            }
            // A null baseline name counts as changed, so the current name is sent.
            val nameChanged = lastNames[i]?.let { it != name } ?: true
            val pingChanged = lastPings[i] != ping
            if (nameChanged || pingChanged) {
                if (updates == null) updates = ArrayList(8)
                updates.add(
                    TabPlayerUpdate(
                        target = SLOT_UUIDS[i],
                        displayName = if (nameChanged) name else null,
                        updateDisplayName = nameChanged,
                        latency = ping,
                        updateLatency = pingChanged,
                    ),
                )
                lastNames[i] = name
                lastPings[i] = ping
            }
        }
        if (skinReaddUuids != null) {
            // The remove comes before the add, so the client re-creates these slots with the new
            // skins.
            engine.packetBackend.tab.removeFakeEntries(viewer.uuid, skinReaddUuids)
            engine.packetBackend.tab.addFakeEntries(viewer.uuid, skinReaddEntries!!)
        }
        if (updates != null) {
            // All name and ping changes for this viewer go out together in a single batch.
            engine.packetBackend.tab.sendPlayerInfoBatch(viewer.uuid, updates)
        }
    }

    /**
     * 移除该观察者的布局伪条目并复位状态，同时按 [restoreListed] 恢复真实玩家列表可见性。
     *
     * @param restoreListed 为 `true` 时把本渲染器隐藏过的真实玩家恢复为列表可见。
     */
    public fun deactivate(
        viewer: ViewerSession,
        state: LayoutViewerState,
        restoreListed: Boolean,
    ) {
        // Nothing to undo: no slots were spawned and no real players were hidden.
        if (!state.active && state.hiddenRealPlayers.isEmpty()) return
        if (state.spawnedCount > 0) {
            engine.packetBackend.tab.removeFakeEntries(viewer.uuid, slotUuids(state.spawnedCount))
        }
        if (restoreListed && state.hiddenRealPlayers.isNotEmpty()) {
            // Only players this renderer hid are listed again. The set is cleared below whether or
            // not they are restored.
            engine.packetBackend.tab.setPlayersListed(viewer.uuid, state.hiddenRealPlayers.toList(), true)
        }
        state.active = false
        state.spawnedCount = 0
        // Resetting to -1 makes the next tick after reactivation run full hidden-player
        // reconciliation.
        state.lastRosterVersion = -1
        state.lastDisplayNames = arrayOfNulls<Component>(0)
        state.lastPings = IntArray(0)
        state.lastSkinValues = arrayOfNulls<String>(0)
        state.hiddenRealPlayers.clear()
    }

    /**
     * Keeps this viewer's tab list from showing real players alongside the fake slots. It hides
     * each online player once and tracks them in hiddenRealPlayers. pendingAdded holds entries
     * that must be hidden again even if already tracked. The method skips all work when the roster
     * version is unchanged and nothing is pending.
     */
    private fun syncHiddenRealPlayers(
        viewer: ViewerSession,
        snapshot: CachedGroupSnapshot,
        state: LayoutViewerState,
        pendingAdded: MutableSet<UUID>?,
    ) {
        val hasPending = pendingAdded?.isNotEmpty() == true
        if (state.lastRosterVersion == snapshot.rosterVersion && !hasPending) return
        var hide: ArrayList<UUID>? = null
        for (player in snapshot.allPlayers) {
            val uuid = player.uuid
            // Removing a player from pendingAdded here means a player in the snapshot is hidden
            // once, not twice.
            val forced = pendingAdded?.remove(uuid) == true
            // A player is hidden if not tracked yet, or if forced through pendingAdded. A tracked
            // player who is not forced gets no packet.
            val isNew = state.hiddenRealPlayers.add(uuid) || forced
            if (isNew) {
                if (hide == null) hide = ArrayList(4)
                hide.add(uuid)
            }
        }
        // Leftover pending IDs belong to players not yet in the snapshot, and are hidden as well.
        // The renderer's own slot UUIDs are left in the set and never hidden.
        if (pendingAdded?.isNotEmpty() == true) {
            val iter = pendingAdded.iterator()
            while (iter.hasNext()) {
                val uuid = iter.next()
                if (uuid in SLOT_UUID_SET) continue
                iter.remove()
                state.hiddenRealPlayers.add(uuid)
                if (hide == null) hide = ArrayList(4)
                hide.add(uuid)
            }
        }
        // Pruning runs only when the set holds more IDs than players are online. It drops IDs of
        // players who have left.
        if (state.hiddenRealPlayers.size > snapshot.onlineIds.size) {
            state.hiddenRealPlayers.retainAll(snapshot.onlineIds)
        }
        state.lastRosterVersion = snapshot.rosterVersion
        if (hide != null) {
            engine.packetBackend.tab.setPlayersListed(viewer.uuid, hide, false)
        }
    }

    private fun getGroupSnapshot(
        viewer: ViewerSession,
        config: TablistConfig,
        layout: TabLayoutConfig,
        compiled: CompiledLayout,
        tick: Long,
    ): CachedGroupSnapshot {
        // The version is read before the fast path, so a snapshot built under an older roster
        // version is never returned.
        val ver = rosterVersion.get()
        // Viewers whose key fields are equal share one snapshot. The key includes the viewer's
        // object-component capability alongside the layout and sort settings.
        val key = SnapshotKey(layout, config.sortMode, config.sortPlaceholder, config.playerFormat, viewer.capabilities.supportsObjectComponents)
        val cached = groupSnapshots[key]
        // The fast path is a plain read without compute. It is taken only when the snapshot
        // matches both this tick and the current roster version.
        if (cached != null && cached.tick == tick && cached.rosterVersion == ver) return cached
        // The whole map is dropped at 32 entries rather than evicting single keys.
        if (groupSnapshots.size >= 32) groupSnapshots.clear()
        // The check is repeated inside compute, because another thread may have built the snapshot
        // after the fast-path read.
        return checkNotNull(groupSnapshots.compute(key) { _, c ->
            if (c != null && c.tick == tick && c.rosterVersion == ver) c else buildGroupSnapshot(viewer, config, layout, compiled, tick, ver)
        })
    }

    /**
     * Fills group slots from the sorted roster. Each group takes, in sort order, players it
     * matches who are not yet in an earlier group. Any later group's matches among them can be
     * used only when the earlier group has no overflow text.
     */
    private fun buildGroupSnapshot(
        viewer: ViewerSession,
        config: TablistConfig,
        layout: TabLayoutConfig,
        compiled: CompiledLayout,
        tick: Long,
        rosterVer: Long,
    ): CachedGroupSnapshot {
        val sorted = sortedPlayers(config)
        val onlineIds = HashSet<UUID>(sorted.size * 4 / 3 + 1)
        for (i in sorted.indices) onlineIds.add(sorted[i].uuid)
        // With no groups, the snapshot still carries the roster and online IDs used for hiding
        // real players.
        if (compiled.groups.isEmpty()) {
            return CachedGroupSnapshot(tick, rosterVer, sorted, onlineIds, emptyArray())
        }
        val slotCount = layout.slotCount
        val assigned = HashSet<UUID>(sorted.size * 4 / 3 + 1)
        val filled = ArrayList<FilledSlot>(minOf(sorted.size, slotCount))
        val defaultPlayerTemplate = engine.templates.compile(config.playerFormat)
        val viewerCtx = RenderContext(viewer, tick)
        for (group in compiled.groups) {
            val members = ArrayList<ViewerSession>()
            for (i in sorted.indices) {
                val p = sorted[i]
                if (p.uuid !in assigned && group.config.condition.evaluate(p)) members.add(p)
            }
            if (members.isEmpty()) continue
            val visualSlots = group.visualSlots
            val overflowTemplate = group.config.overflowText
            // Overflow needs more members than slots, overflow text, and at least one slot. For
            // example, 10 members with 4 slots gives 3 player slots plus one overflow slot that
            // shows 7.
            val hasOverflow = members.size > visualSlots.size && overflowTemplate != null && visualSlots.isNotEmpty()
            // Without overflow, members beyond the slot count are not assigned, so a later group
            // may still pick them up.
            val playerSlots = if (hasOverflow) visualSlots.size - 1 else minOf(members.size, visualSlots.size)
            val template = group.formatTemplate ?: defaultPlayerTemplate
            for (i in 0 until playerSlots) {
                val player = members[i]
                assigned.add(player.uuid)
                val visual = visualSlots[i]
                // A slot index outside the layout is skipped, but the player stays assigned to
                // this group.
                if (visual !in 0 until slotCount) continue
                val playerCtx = RenderContext(viewer, tick, player.uuid)
                filled.add(
                    FilledSlot(
                        visualIndex = visual,
                        displayName = template.render(playerCtx),
                        ping = resolvePing(player),
                        skin = resolveSkin(null, viewer, player),
                    ),
                )
            }
            if (hasOverflow) {
                // With overflow, the players left out are marked assigned, so no later group shows
                // them.
                for (i in playerSlots until members.size) assigned.add(members[i].uuid)
                val remaining = members.size - playerSlots
                val visual = visualSlots[visualSlots.size - 1]
                if (visual in 0 until slotCount) {
                    // Both placeholder spellings are replaced with the same count before the text
                    // is compiled.
                    val rawOverflow = overflowTemplate!!
                        .replace("<ph:remaining>", remaining.toString())
                        .replace("%remaining%", remaining.toString())
                    filled.add(
                        FilledSlot(
                            visualIndex = visual,
                            displayName = compileOverflow(rawOverflow).render(viewerCtx),
                            ping = layout.emptySlotPing,
                            skin = null,
                        ),
                    )
                }
            }
        }
        return CachedGroupSnapshot(tick, rosterVer, sorted, onlineIds, filled.toTypedArray())
    }

    private fun compiledLayout(layout: TabLayoutConfig): CompiledLayout {
        // The whole cache is dropped at 32 layouts. computeIfAbsent then compiles only the layout
        // that was asked for.
        if (compiledLayouts.size >= 32) compiledLayouts.clear()
        return compiledLayouts.computeIfAbsent(layout) { l ->
            val fixed = ArrayList<CompiledFixedSlot>(l.fixedSlots.size)
            for ((logical, spec) in l.fixedSlots) {
                // Logical fixed-slot indexes outside 0 until slotCount are dropped at compile
                // time.
                if (logical !in 0 until l.slotCount) continue
                val visual = l.visualIndex(logical)
                fixed.add(
                    CompiledFixedSlot(
                        visualIndex = visual,
                        template = engine.templates.compile(spec.text),
                        ping = spec.ping ?: l.emptySlotPing,
                        skinSpec = spec.skin,
                    ),
                )
            }
            val groups = Array(l.groups.size) { idx ->
                val g = l.groups[idx]
                // Group slot indexes are mapped without a range check. buildGroupSnapshot skips
                // any that fall outside the layout.
                val visualSlots = IntArray(g.slots.size) { i -> l.visualIndex(g.slots[i]) }
                CompiledGroup(
                    config = g,
                    visualSlots = visualSlots,
                    formatTemplate = g.format?.let { engine.templates.compile(it) },
                )
            }
            CompiledLayout(fixed.toTypedArray(), groups)
        }
    }

    /**
     * Returns a sorted copy of all viewers. ALPHABETICAL, NONE and an empty placeholder key all
     * sort by lowercase name.
     */
    private fun sortedPlayers(config: TablistConfig): List<ViewerSession> {
        val all = engine.viewers.all()
        val result = ArrayList<ViewerSession>(all.size)
        result.addAll(all)
        when (config.sortMode) {
            TabSortMode.ALPHABETICAL -> if (result.size > 1) result.sortWith { a, b -> lowerNameOf(a).compareTo(lowerNameOf(b)) }
            TabSortMode.PROFILE_PRIORITY -> result.sortWith(
                compareByDescending<ViewerSession> { it.profilePriority }.thenBy { lowerNameOf(it) },
            )
            TabSortMode.GROUP_WEIGHT -> sortListByNumericPlaceholder(result, "group_weight")
            TabSortMode.PLACEHOLDER -> {
                // Surrounding whitespace and a single leading and trailing % are stripped, so
                // "%kills%" and "kills" use the same key.
                val key = config.sortPlaceholder.trim().removePrefix("%").removeSuffix("%")
                if (key.isEmpty()) {
                    if (result.size > 1) result.sortWith { a, b -> lowerNameOf(a).compareTo(lowerNameOf(b)) }
                } else {
                    sortListByNumericPlaceholder(result, key)
                }
            }
            TabSortMode.NONE -> if (result.size > 1) result.sortWith { a, b -> lowerNameOf(a).compareTo(lowerNameOf(b)) }
        }
        return result
    }

    /**
     * Sorts in place by descending numeric value, with ties ordered by lowercase name. A missing,
     * non-numeric, NaN or infinite value counts as 0.0. For example, "12.5" comes before "3", and
     * "abc" ranks as 0.0.
     */
    private fun sortListByNumericPlaceholder(list: MutableList<ViewerSession>, phKey: String) {
        val scored = ArrayList<Pair<ViewerSession, Double>>(list.size)
        for (session in list) {
            val v = engine.placeholders.resolve(session, phKey)
            scored.add(session to (v?.text?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0))
        }
        scored.sortWith(compareByDescending<Pair<ViewerSession, Double>> { it.second }.thenBy { lowerNameOf(it.first) })
        list.clear()
        for (pair in scored) list.add(pair.first)
    }

    /**
     * 取会话名称的小写形式（排序共用），优先使用 [ViewerSessionImpl] 缓存的值。
     */
    private fun lowerNameOf(session: ViewerSession): String =
        (session as? ViewerSessionImpl)?.nameLower ?: session.name.lowercase()

    /**
     * A target player takes priority: its UUID string is tried first, then its name when that
     * lookup returns null. Otherwise spec chooses the source: blank gives null, "self" uses the
     * viewer, "player:<name>" uses that name, "texture:<value>[:<signature>]" builds a profile
     * directly, and any other text is resolved as given.
     */
    private fun resolveSkin(spec: String?, viewer: ViewerSession, target: ViewerSession?): SkinProfile? =
        when {
            target != null -> engine.skinResolver.resolveOrSchedule(target.uuid.toString())
                ?: engine.skinResolver.resolveOrSchedule(target.name)
            spec.isNullOrBlank() -> null
            spec.trim().equals("self", ignoreCase = true) ->
                engine.skinResolver.resolveOrSchedule(viewer.uuid.toString())
                    ?: engine.skinResolver.resolveOrSchedule(viewer.name)
            spec.trim().startsWith("player:", ignoreCase = true) ->
                engine.skinResolver.resolveOrSchedule(spec.trim().substringAfter(':').trim())
            spec.trim().startsWith("texture:", ignoreCase = true) -> {
                val payload = spec.trim().substringAfter(':').trim()
                // The payload is split at its first colon. "texture:abc:def" gives value "abc" and
                // signature "def", while "texture:abc" gives signature null.
                val sepIdx = payload.indexOf(':')
                if (sepIdx >= 0) {
                    val value = payload.substring(0, sepIdx)
                    val signature = payload.substring(sepIdx + 1)
                    SkinProfile(name = null, uuid = null, textureValue = value, textureSignature = signature)
                } else {
                    SkinProfile(name = null, uuid = null, textureValue = payload, textureSignature = null)
                }
            }
            else -> engine.skinResolver.resolveOrSchedule(spec.trim())
        }

    /**
     * Reads the target's "ping" placeholder. Empty, missing or non-integer text gives 0.
     */
    private fun resolvePing(target: ViewerSession): Int =
        engine.placeholders.resolve(target, "ping")?.text?.trim()?.toIntOrNull() ?: 0

    /**
     * Returns the UUIDs for slots 0 until count, the same ones used when the slots were spawned.
     */
    private fun slotUuids(count: Int): List<UUID> {
        val list = ArrayList<UUID>(count)
        for (i in 0 until count) list.add(SLOT_UUIDS[i])
        return list
    }

    private fun compileOverflow(raw: String): Template {
        if (overflowTemplates.size >= 128) overflowTemplates.clear()
        return overflowTemplates.computeIfAbsent(raw) { engine.templates.compile(it) }
    }

    /**
     * 每观察者的布局渲染器私有状态：槽位生命周期 + 上一 tick 显示内容 + 工作缓冲。
     */
    public class LayoutViewerState(
        /** 槽位是否已 spawn。 */
        public var active: Boolean = false,
        /** 已 spawn 的槽位数量（变化时触发整包 add/remove）。 */
        public var spawnedCount: Int = 0,
        /** 上次快照对应的 roster 版本；变化时重跑真实玩家对账。 */
        public var lastRosterVersion: Long = -1L,
        /** 上一 tick 各槽位显示名（差分基线）。 */
        public var lastDisplayNames: Array<Component?> = arrayOfNulls(0),
        /** 上一 tick 各槽位 ping（差分基线）。 */
        public var lastPings: IntArray = IntArray(0),
        /** 上一 tick 各槽位 skin 纹理值（差分基线）。 */
        public var lastSkinValues: Array<String?> = arrayOfNulls(0),
        /** 本渲染器隐藏过的真实玩家（解隐藏的对账基线）。 */
        public val hiddenRealPlayers: MutableSet<UUID> = HashSet(),
        var workNames: Array<Component?> = arrayOfNulls(0),
        var workPings: IntArray = IntArray(0),
        var workSkins: Array<SkinProfile?> = arrayOfNulls(0),
    ) {
        /**
         * The buffers only grow, and all three are reallocated together when workNames is too
         * small. A new allocation's contents do not matter, since tick resets every slot before
         * reading it.
         */
        public fun ensureBuffers(size: Int) {
            if (workNames.size < size) {
                workNames = arrayOfNulls(size)
                workPings = IntArray(size)
                workSkins = arrayOfNulls(size)
            }
        }
    }

    /**
     * A data class, so equal settings give equal keys and share one cached snapshot.
     */
    private data class SnapshotKey(
        val layout: TabLayoutConfig,
        val sortMode: TabSortMode,
        val sortPlaceholder: String,
        val playerFormat: String,
        val supportsObjects: Boolean,
    )

    /**
     * One snapshot holds the sorted roster (used for hiding), the online ID set (used for pruning)
     * and the prerendered group slots.
     */
    private class CachedGroupSnapshot(
        val tick: Long,
        val rosterVersion: Long,
        val allPlayers: List<ViewerSession>,
        val onlineIds: Set<UUID>,
        val filledSlots: Array<FilledSlot>,
    )

    private class FilledSlot(
        val visualIndex: Int,
        val displayName: Component,
        val ping: Int,
        val skin: SkinProfile?,
    )

    private class CompiledLayout(
        val fixedSlots: Array<CompiledFixedSlot>,
        val groups: Array<CompiledGroup>,
    )

    private class CompiledFixedSlot(
        val visualIndex: Int,
        val template: Template,
        val ping: Int,
        val skinSpec: String?,
    )

    private class CompiledGroup(
        val config: LayoutGroupConfig,
        val visualSlots: IntArray,
        val formatTemplate: Template?,
    )

    /**
     * The 80 entries set the most slots any layout can use.
     */
    public companion object {
        /** 槽位伪条目使用的固定 UUID（高位固定，低位为槽位序号）。 */
        public val SLOT_UUIDS: Array<UUID> = Array(80) { i ->
            UUID(5786073581880432980L, i.toLong())
        }
        public val SLOT_UUID_SET: Set<UUID> = SLOT_UUIDS.toHashSet()
        /**
         * Zero-padding to two digits makes the names sort lexically in slot order. For example,
         * slot 7 becomes "~plcd_07".
         */
        public val SLOT_NAMES: Array<String> = Array(80) { i ->
            "~plcd_" + i.toString().padStart(2, '0')
        }
    }
}
