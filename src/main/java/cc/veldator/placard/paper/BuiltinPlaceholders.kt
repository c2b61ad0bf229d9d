/*
 * Registers a fixed set of placeholder providers into a PlaceholderRegistryImpl, each a
 * BuiltinProvider wrapping a lambda and built through provider(). registerAll must run before
 * these ids can resolve. Position, world and ping providers first try the injected lookup
 * functions and only then read the live Bukkit player. Results go through intValue and worldValue,
 * which share object-level caches so repeated numbers and world names reuse one PlaceholderValue.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import cc.veldator.placard.surface.nametag.TargetPlayerState
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.roundToInt
import org.bukkit.Bukkit
import org.bukkit.attribute.Attribute

object BuiltinPlaceholders {

    /**
     * One instance shared by both group ids; no permission source is consulted here.
     */
    private val DEFAULT_GROUP = PlaceholderValue("default")

    // Cached values for 0..1024 so common numbers don't allocate
    private val INT_VALUES = Array(1025) { PlaceholderValue(it.toString()) }
    /**
     * A concurrent map, so worldValue can be reached from more than one thread without external
     * locking.
     */
    private val WORLD_VALUES = ConcurrentHashMap<String, PlaceholderValue>(8)

    /**
     * With the default lookups every lookup misses, so providers fall back to Bukkit.
     */
    fun registerAll(
        registry: PlaceholderRegistryImpl,
        snapshotLookup: (UUID) -> TargetPlayerState? = { null },
        pingLookup: (UUID) -> Int? = { null },
    ) {
        registry.register(
            provider("player_name", ThreadAffinity.ANY) { viewer, _ ->
                (viewer as? ViewerSessionImpl)?.namePlaceholderValue ?: PlaceholderValue(viewer.name)
            },
        )
        // Alias of player_name: a ViewerSessionImpl supplies its prebuilt value, and any other
        // session gets a new value built from its name.
        registry.register(
            provider("player", ThreadAffinity.ANY) { viewer, _ ->
                (viewer as? ViewerSessionImpl)?.namePlaceholderValue ?: PlaceholderValue(viewer.name)
            },
        )
        registry.register(
            provider("player_uuid", ThreadAffinity.ANY) { viewer, _ ->
                PlaceholderValue(viewer.uuid.toString())
            },
        )
        // perViewer = false marks the count as the same for every viewer; the viewer argument is
        // ignored.
        registry.register(
            provider("online", ThreadAffinity.ANY, perViewer = false) { _, _ ->
                intValue(Bukkit.getOnlinePlayers().size)
            },
        )
        // The order is pingLookup, then the online player's ping, then 0 for an offline player.
        registry.register(
            provider("ping", ThreadAffinity.ANY) { viewer, _ ->
                intValue(pingLookup(viewer.uuid) ?: Bukkit.getPlayer(viewer.uuid)?.ping ?: 0)
            },
        )
        registry.register(
            provider("world", ThreadAffinity.ANY) { viewer, _ ->
                val snapshotWorld = snapshotLookup(viewer.uuid)?.world
                // The live player is read only when the current region owns it; otherwise, with no
                // snapshot, the empty string becomes the world value.
                val world = snapshotWorld
                    ?: Bukkit.getPlayer(viewer.uuid)
                        ?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }
                        ?.world
                        ?.name
                    ?: ""
                worldValue(world)
            },
        )
        // These ENTITY providers read the live player without a region check or snapshot; an
        // offline player yields 0.
        registry.register(
            provider("health", ThreadAffinity.ENTITY) { viewer, _ ->
                intValue(Bukkit.getPlayer(viewer.uuid)?.health?.roundToInt() ?: 0)
            },
        )
        registry.register(
            provider("max_health", ThreadAffinity.ENTITY) { viewer, _ ->
                val player = Bukkit.getPlayer(viewer.uuid)
                // A missing player or attribute gives 20; a value of 19.6 also rounds to 20.
                intValue(player?.getAttribute(Attribute.MAX_HEALTH)?.value?.roundToInt() ?: 20)
            },
        )
        registry.register(
            provider("level", ThreadAffinity.ENTITY) { viewer, _ ->
                intValue(Bukkit.getPlayer(viewer.uuid)?.level ?: 0)
            },
        )
        registry.register(
            provider("x", ThreadAffinity.ANY) { viewer, _ ->
                // floor keeps negatives consistent with block coordinates: -0.5 floors to -1,
                // while toInt would give 0.
                val x = snapshotLookup(viewer.uuid)?.x?.let { floor(it).toInt() }
                    ?: Bukkit.getPlayer(viewer.uuid)?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }?.location?.blockX
                    ?: 0
                intValue(x)
            },
        )
        registry.register(
            provider("y", ThreadAffinity.ANY) { viewer, _ ->
                val y = snapshotLookup(viewer.uuid)?.y?.let { floor(it).toInt() }
                    ?: Bukkit.getPlayer(viewer.uuid)?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }?.location?.blockY
                    ?: 0
                intValue(y)
            },
        )
        registry.register(
            provider("z", ThreadAffinity.ANY) { viewer, _ ->
                val z = snapshotLookup(viewer.uuid)?.z?.let { floor(it).toInt() }
                    ?: Bukkit.getPlayer(viewer.uuid)?.takeIf { Bukkit.isOwnedByCurrentRegion(it) }?.location?.blockZ
                    ?: 0
                intValue(z)
            },
        )

        // Every viewer gets group "default" and weight 0.
        registry.register(provider("group", ThreadAffinity.ANY) { _, _ -> DEFAULT_GROUP })
        registry.register(provider("primary_group", ThreadAffinity.ANY) { _, _ -> DEFAULT_GROUP })
        registry.register(provider("group_weight", ThreadAffinity.ANY) { _, _ -> INT_VALUES[0] })
        registry.register(provider("weight", ThreadAffinity.ANY) { _, _ -> INT_VALUES[0] })
    }

    private fun intValue(value: Int): PlaceholderValue {
        // 0..1024 return the shared instance; 1025 or -3 allocate a new value on each call.
        return if (value in INT_VALUES.indices) INT_VALUES[value] else PlaceholderValue(value.toString())
    }

    // World names are cached; the cache is dropped once it reaches 64 entries
    private fun worldValue(world: String): PlaceholderValue {
        return WORLD_VALUES[world]
            ?: run {
                // The whole map is cleared, so afterwards each name gets a fresh instance until it
                // is stored again.
                if (WORLD_VALUES.size >= 64) {
                    WORLD_VALUES.clear()
                }
                val value = PlaceholderValue(world)
                // If another thread stored this name first, its instance is returned instead.
                WORLD_VALUES.putIfAbsent(world, value) ?: value
            }
    }

    private fun provider(
        id: String,
        affinity: ThreadAffinity,
        perViewer: Boolean = true,
        fn: (ViewerSession, String) -> PlaceholderValue,
    ): PlaceholderProvider = BuiltinProvider(id, affinity, perViewer, fn)

    private class BuiltinProvider(
        override val id: String,
        override val affinity: ThreadAffinity,
        override val perViewer: Boolean,
        private val fn: (ViewerSession, String) -> PlaceholderValue,
    ) : PlaceholderProvider {
        // The argument is passed through unchanged; none of the builtin lambdas read it.
        override fun resolve(viewer: ViewerSession, argument: String): PlaceholderValue = fn(viewer, argument)
    }
}
