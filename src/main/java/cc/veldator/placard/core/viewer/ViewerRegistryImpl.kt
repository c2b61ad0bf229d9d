package cc.veldator.placard.core.viewer

import cc.veldator.placard.api.viewer.ViewerRegistry
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Thread-safe registry with a coarse iteration snapshot. Rebuilds the list only
 * when a viewer joins or leaves: between events it's a volatile read.
 */
class ViewerRegistryImpl : ViewerRegistry {
    private val sessions: ConcurrentHashMap<UUID, ViewerSessionImpl> = ConcurrentHashMap()
    private val version: AtomicLong = AtomicLong(0)

    /**
     * null marks the list stale. Starting from emptyList() lets all() on a fresh registry return
     * without a rebuild.
     */
    @Volatile
    private var snapshot: List<ViewerSessionImpl>? = emptyList()

    fun add(session: ViewerSessionImpl) {
        sessions[session.uuid] = session
        // Bump version AFTER publishing the entry, then invalidate snapshot so
        // the next read rebuilds.
        version.incrementAndGet()
        snapshot = null
    }

    fun remove(uuid: UUID): ViewerSessionImpl? {
        val removed = sessions.remove(uuid)
        // Removing an unknown uuid leaves the version and the snapshot alone, so the cached list
        // survives.
        if (removed != null) {
            version.incrementAndGet()
            snapshot = null
        }
        return removed
    }

    override fun get(uuid: UUID): ViewerSessionImpl? = sessions[uuid]

    override fun all(): Collection<ViewerSessionImpl> {
        snapshot?.let { return it }
        // Store only if version hasn't moved — otherwise another add/remove
        // already invalidated us and we'd publish a stale list.
        val gen = version.get()
        val rebuilt = sessions.values.toList()
        if (version.get() == gen) snapshot = rebuilt
        // The rebuilt copy is returned even when a concurrent change kept it from being cached.
        return rebuilt
    }
}
