package cc.veldator.placard.core.profile

import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.profile.ProfileRegistry
import cc.veldator.placard.api.viewer.ViewerSession
import java.util.concurrent.ConcurrentHashMap

/** Thread-safe (synchronized writes, volatile read snapshot) [ProfileRegistry]. */
class ProfileRegistryImpl : ProfileRegistry {

    private val profiles = ConcurrentHashMap<String, Profile>()

    @Volatile
    private var sortedSnapshot: List<Profile> = emptyList()

    override fun get(id: String): Profile? = profiles[id]

    override fun all(): Collection<Profile> = sortedSnapshot

    override fun register(profile: Profile) = synchronized(this) {
        profiles[profile.id] = profile
        refreshSnapshot()
    }

    override fun unregister(id: String) = synchronized(this) {
        // Snapshot is rebuilt only if an entry was actually removed.
        if (profiles.remove(id) != null) refreshSnapshot()
    }

    /** Wipes all profiles. */
    fun clear() = synchronized(this) {
        profiles.clear()
        sortedSnapshot = emptyList()
    }

    /**
     * Replaces every profile with [next] under a single lock and a single snapshot swap;
     * profiles whose id is not in [next] are removed.
     */
    fun replaceAll(next: List<Profile>) = synchronized(this) {
        val nextIds = next.mapTo(HashSet(next.size)) { it.id }
        next.forEach { profiles[it.id] = it }
        // get() reads the map directly and can see old and new entries mixed until this returns.
        profiles.keys.removeIf { it !in nextIds }
        refreshSnapshot()
    }

    /**
     * Picks the profile for [viewer]: an explicit per-player override naming an existing profile
     * wins; otherwise the highest-priority profile whose condition matches. An override that names
     * a profile no longer present silently falls back to normal resolution.
     */
    fun selectFor(viewer: ViewerSession, overrideId: String? = null): Profile? {
        if (overrideId != null) {
            profiles[overrideId]?.let { return it }
        }
        // First match in descending priority; null when nothing matches or the registry is empty.
        return sortedSnapshot.firstOrNull { it.condition.evaluate(viewer) }
    }

    private fun refreshSnapshot() {
        // Builds a new sorted list instead of mutating the old one, so readers holding the
        // previous snapshot are unaffected. Equal priorities keep no defined order.
        sortedSnapshot = profiles.values.sortedByDescending { it.priority }
    }
}
