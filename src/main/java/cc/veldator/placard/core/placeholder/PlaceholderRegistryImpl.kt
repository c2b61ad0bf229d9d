/*
 * Keeps a case-insensitive table of placeholder providers and resolves raw keys of the form
 * "id:args" for a viewer. Providers with ANY affinity are called on every lookup. Other providers
 * are read from a per-viewer snapshot cache, which is filled on a miss only when the region gate
 * accepts the viewer. ENTITY providers are refreshed by refreshEntitySnapshots once a lookup has
 * marked their id active.
 */
package cc.veldator.placard.core.placeholder

import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderRegistry
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.viewer.ViewerSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class PlaceholderRegistryImpl : PlaceholderRegistry {

    private val providers = ConcurrentHashMap<String, PlaceholderProvider>()

    // Per-viewer cache of resolved values for providers whose affinity is not ANY, keyed by viewer UUID.
    private val snapshots = ConcurrentHashMap<UUID, ConcurrentHashMap<String, PlaceholderValue>>()
    /**
     * Ids looked up with no arguments; only ENTITY providers whose id is in this set are
     * refreshed.
     */
    private val activeEntityKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * Replaced as a whole list and never changed in place, so readers see a complete list without
     * locking.
     */
    @Volatile
    private var entityProviders: List<Pair<String, PlaceholderProvider>> = emptyList()

    override fun register(provider: PlaceholderProvider) {
        val id = provider.id.lowercase()
        providers[id] = provider
        rebuildEntityProviders()
    }

    override fun unregister(id: String) {
        providers.remove(id.lowercase())
        rebuildEntityProviders()
    }

    override fun get(id: String): PlaceholderProvider? = providers[id.lowercase()]

    /**
     * Returns true if [rawKey] refers to a placeholder whose provider is not
     * [PlaceholderProvider.perViewer] (viewer-independent data). Unknown providers yield false.
     */
    fun isGlobalKey(rawKey: String): Boolean {
        // The raw key is not lowercased here, so "Coins:gold" misses and falls through to the id
        // "coins".
        providers[rawKey]?.let { return !it.perViewer }
        val id = rawKey.substringBefore(':').lowercase()
        val provider = providers[id] ?: return false
        return !provider.perViewer
    }

    override fun all(): Collection<PlaceholderProvider> = providers.values.toList()

    fun resolve(viewer: ViewerSession, rawKey: String): PlaceholderValue? {
        // Exact match on the raw key: provider without arguments, cached under the raw key.
        providers[rawKey]?.let { direct ->
            if (direct.affinity == ThreadAffinity.ANY) return direct.resolve(viewer, "")
            markEntityKeyActive(rawKey)
            snapshots[viewer.uuid]?.get(rawKey)?.let { return it }
            // Read once into a local so a concurrent reassignment cannot change the gate between
            // the null check and the call.
            val directGate = isSameRegion
            if (directGate != null && !directGate(viewer)) return null
            val directResolved = direct.resolve(viewer, "")
            if (directResolved != null) {
                snapshots.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(4) }[rawKey] = directResolved
            }
            return directResolved
        }
        val id = rawKey.substringBefore(':').lowercase()
        // Splits at the first colon: "top:kills:3" gives id "top" and args "kills:3".
        val args = if (rawKey.contains(':')) rawKey.substringAfter(':') else ""
        val provider = providers[id] ?: return externalResolver?.invoke(viewer, rawKey)
        if (provider.affinity == ThreadAffinity.ANY) return provider.resolve(viewer, args)
        // Only lookups without arguments mark an id, because the refresh always resolves with
        // empty args.
        if (args.isEmpty()) markEntityKeyActive(id)
        // Lowercased so "Top" and "top" share one cache entry.
        val key = rawKey.lowercase()
        snapshots[viewer.uuid]?.get(key)?.let { return it }
        // Cache miss — only resolve for viewers the region gate accepts; others get null.
        val gate = isSameRegion
        if (gate != null && !gate(viewer)) return null
        val resolved = provider.resolve(viewer, args)
        // Results with arguments are never cached, so they resolve again on every call that passes
        // the gate.
        if (resolved != null && args.isEmpty()) {
            snapshots.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(4) }[key] = resolved
        }
        return resolved
    }

    fun refreshEntitySnapshots(viewer: ViewerSession) {
        val entity = entityProviders
        if (entity.isEmpty()) return
        val viewerCache = snapshots.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(max(4, entity.size * 2)) }
        for ((key, provider) in entity) {
            val value = provider.resolve(viewer, "")
            if (value != null) {
                // The write is skipped when the cached value is equal.
                if (viewerCache[key] != value) {
                    viewerCache[key] = value
                }
            } else {
                // A null result drops the stale entry, so the next resolve misses and goes through
                // the gate again.
                viewerCache.remove(key)
            }
        }
    }

    fun clearViewer(uuid: UUID) {
        snapshots.remove(uuid)
    }

    fun clearActiveEntityKeys() {
        activeEntityKeys.clear()
        rebuildEntityProviders()
    }

    private fun markEntityKeyActive(key: String) {
        // add is true only for a new key, so the list is rebuilt once per key.
        if (activeEntityKeys.add(key)) {
            rebuildEntityProviders()
        }
    }

    @Synchronized
    private fun rebuildEntityProviders() {
        entityProviders = providers.entries
            .filter { it.value.affinity == ThreadAffinity.ENTITY && it.key in activeEntityKeys }
            .map { it.key to it.value }
    }

    /**
     * Receives the full raw key when no provider matches the id; when unset, such keys resolve to
     * null.
     */
    @Volatile
    var externalResolver: ((ViewerSession, String) -> PlaceholderValue?)? = null

    /**
     * Only cache misses check this gate, so values that are already cached are returned even when
     * the gate fails.
     */
    @Volatile
    var isSameRegion: ((ViewerSession) -> Boolean)? = null
}
