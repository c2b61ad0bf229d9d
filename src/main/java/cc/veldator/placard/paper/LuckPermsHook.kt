/*
 * Caches each viewer's rank data from LuckPerms and exposes it as placeholders for the engine.
 * Snapshots are built from a LuckPerms user, stored per UUID, and read by the placeholder
 * resolvers. LuckPerms recalculation events rebuild the snapshots, and a changed snapshot
 * schedules a profile re-evaluation and marks every surface dirty for that viewer. install must
 * run before use, and uninstall closes the event subscriptions and drops the cache.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.event.EventSubscription
import net.luckperms.api.event.group.GroupDataRecalculateEvent
import net.luckperms.api.event.user.UserDataRecalculateEvent
import net.luckperms.api.model.user.User
import net.luckperms.api.query.QueryOptions

internal class LuckPermsHook private constructor(
    private val luckPerms: LuckPerms,
    private val engine: PlacardEngine,
) {
    /**
     * Per-UUID cache, filled lazily by snapshot or refreshPlayer, replaced by recalculation events
     * and emptied by clear and uninstall.
     */
    private val snapshots = ConcurrentHashMap<UUID, PlayerRankSnapshot>()
    /**
     * Kept so uninstall can close every event listener that install opened.
     */
    private val subscriptions = mutableListOf<EventSubscription<*>>()

    fun install() {
        registerPlaceholders()
        // For a user with no viewer session, the cached entry is dropped instead of rebuilt, so
        // players who have left do not stay cached.
        subscriptions += luckPerms.eventBus.subscribe(UserDataRecalculateEvent::class.java) { event ->
            val uuid = event.user.uniqueId
            if (engine.viewers[uuid] == null) {
                snapshots.remove(uuid)
                return@subscribe
            }
            val next = buildSnapshot(event.user)
            val prev = snapshots.put(uuid, next)
            // Only a snapshot that differs by equals triggers an update; a first snapshot always
            // does, because prev is null.
            if (prev != next) notifyViewerUpdated(uuid)
        }
        // A group change can alter the rank of any viewer inheriting it, so every viewer is
        // rebuilt; viewers whose user LuckPerms has not loaded are skipped.
        subscriptions += luckPerms.eventBus.subscribe(GroupDataRecalculateEvent::class.java) { _ ->
            for (viewer in engine.viewers.all()) {
                val user = luckPerms.userManager.getUser(viewer.uuid) ?: continue
                val next = buildSnapshot(user)
                val prev = snapshots.put(viewer.uuid, next)
                if (prev != next) notifyViewerUpdated(viewer.uuid)
            }
        }
    }

    /**
     * Overwrites the cache without notifying viewers, unlike the event handlers.
     */
    fun refreshPlayer(uuid: UUID) {
        val user = luckPerms.userManager.getUser(uuid) ?: return
        snapshots[uuid] = buildSnapshot(user)
    }

    /**
     * A cache miss builds and stores a snapshot; null only when LuckPerms has no loaded user.
     */
    fun snapshot(uuid: UUID): PlayerRankSnapshot? =
        snapshots[uuid] ?: run {
            val user = luckPerms.userManager.getUser(uuid) ?: return null
            buildSnapshot(user).also { snapshots[uuid] = it }
        }

    fun clear(uuid: UUID) {
        snapshots.remove(uuid)
    }

    fun uninstall() {
        // Each close is wrapped so one failure does not leave the later subscriptions open.
        for (sub in subscriptions) runCatching { sub.close() }
        subscriptions.clear()
        snapshots.clear()
    }

    private fun registerPlaceholders() {
        val reg = engine.placeholders
        // Each value is registered under two ids as aliases; with no snapshot, group falls back to
        // "default" and weight to "0".
        reg.register(provider("group") { viewer, _ -> snapshot(viewer.uuid)?.primaryGroupValue ?: DEFAULT_GROUP })
        reg.register(provider("primary_group") { viewer, _ -> snapshot(viewer.uuid)?.primaryGroupValue ?: DEFAULT_GROUP })
        reg.register(provider("prefix") { viewer, _ -> snapshot(viewer.uuid)?.prefixValue ?: EMPTY_VALUE })
        reg.register(provider("lp_prefix") { viewer, _ -> snapshot(viewer.uuid)?.prefixValue ?: EMPTY_VALUE })
        reg.register(provider("suffix") { viewer, _ -> snapshot(viewer.uuid)?.suffixValue ?: EMPTY_VALUE })
        reg.register(provider("lp_suffix") { viewer, _ -> snapshot(viewer.uuid)?.suffixValue ?: EMPTY_VALUE })
        reg.register(provider("group_weight") { viewer, _ -> snapshot(viewer.uuid)?.weightValue ?: ZERO_VALUE })
        reg.register(provider("weight") { viewer, _ -> snapshot(viewer.uuid)?.weightValue ?: ZERO_VALUE })
        reg.register(provider("meta") { viewer, args ->
            if (args.isBlank()) return@provider EMPTY_VALUE
            val value = snapshot(viewer.uuid)?.meta?.get(args.lowercase()).orEmpty()
            if (value.isEmpty()) EMPTY_VALUE else PlaceholderValue(value)
        })
    }

    private fun buildSnapshot(user: User): PlayerRankSnapshot {
        val cachedMeta = user.cachedData.metaData
        val primary = user.primaryGroup.lowercase()
        // Falls back to the static query options when LuckPerms has none for this user.
        val queryOptions: QueryOptions = luckPerms.contextManager.getQueryOptions(user).orElseGet {
            luckPerms.contextManager.staticQueryOptions
        }
        val inherited = user.getInheritedGroups(queryOptions)
        val groupNames = HashSet<String>(inherited.size + 1)
        groupNames.add(primary)
        // Starting at 0 means negative or absent inherited weights never lower the result below 0.
        var maxWeight = 0
        for (group in inherited) {
            groupNames.add(group.name.lowercase())
            val w = group.weight.orElse(0)
            if (w > maxWeight) maxWeight = w
        }
        val group = luckPerms.groupManager.getGroup(primary)
        val primaryWeight = group?.weight?.orElse(0) ?: 0
        // The primary group's own weight wins; otherwise fall back to the heaviest inherited group.
        val weight = if (primaryWeight > 0) primaryWeight else maxWeight
        val rawMeta = cachedMeta.meta
        val flatMeta: Map<String, String> =
            if (rawMeta.isEmpty()) emptyMap()
            else {
                val map = HashMap<String, String>(rawMeta.size)
                for ((k, values) in rawMeta) {
                    // Only the first value of each key is kept, keys with no values are skipped,
                    // and keys that differ only by case overwrite each other.
                    val first = values.firstOrNull() ?: continue
                    map[k.lowercase()] = first
                }
                map
            }
        return PlayerRankSnapshot(
            primaryGroup = primary,
            groups = groupNames,
            prefix = cachedMeta.prefix.orEmpty(),
            suffix = cachedMeta.suffix.orEmpty(),
            weight = weight,
            meta = flatMeta,
        )
    }

    private fun notifyViewerUpdated(uuid: UUID) {
        // Runs through the engine scheduler for that player, and the session is looked up again
        // because the player may have left before it runs.
        engine.scheduler.runPlayer(uuid) {
            val session = engine.viewers[uuid] ?: return@runPlayer
            engine.reevaluateProfile(session)
            for (surface in engine.registeredSurfaces()) session.markDirty(surface.id)
        }
    }

    private fun provider(
        providerId: String,
        fn: (ViewerSession, String) -> PlaceholderValue,
    ): PlaceholderProvider = object : PlaceholderProvider {
        override val id: String = providerId
        // Resolvers may be called from any thread and read only the concurrent cache or LuckPerms.
        override val affinity = ThreadAffinity.ANY
        override fun resolve(viewer: ViewerSession, args: String): PlaceholderValue = fn(viewer, args)
    }

    companion object {
        private val EMPTY_VALUE = PlaceholderValue("")
        private val DEFAULT_GROUP = PlaceholderValue("default")
        private val ZERO_VALUE = PlaceholderValue("0")

        fun tryCreate(engine: PlacardEngine): LuckPermsHook? {
            // Yields null instead of throwing when LuckPermsProvider.get fails.
            val perms = runCatching { LuckPermsProvider.get() }.getOrNull() ?: return null
            return LuckPermsHook(perms, engine)
        }
    }
}
