/*
 * Holds per-viewer state: which display surfaces are disabled live and in persisted form, which
 * surfaces are marked dirty, and which entity ids are tracked. The six builtin surface ids map to
 * single bits in atomic ints through surfaceBit, so checks and updates are mask operations. Any
 * other id falls back to concurrent sets that are created lazily. Dirty flags are set by markDirty
 * and cleared one surface at a time by consumeDirty. Entity ids build up under entityLock until
 * drainTrackedEntities hands them over and resets the tracking state.
 */
package cc.veldator.placard.core.viewer

import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.profile.Profile
import cc.veldator.placard.api.viewer.ViewerCapabilities
import cc.veldator.placard.api.viewer.ViewerSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ViewerSessionImpl(
    override val uuid: UUID,
    override val name: String,
    override val capabilities: ViewerCapabilities,
) : ViewerSession {

    val nameLower: String = name.lowercase()

    val namePlaceholderValue: PlaceholderValue = PlaceholderValue(name)

    @Volatile
    override var activeProfile: Profile? = null

    @Volatile
    override var profileOverride: String? = null

    @Volatile
    var persistedProfileOverride: String? = null

    @Volatile
    var settingsLoaded: Boolean = false

    // One bit per builtin surface, as given by surfaceBit().
    private val disabledBits = AtomicInteger(0)
    /**
     * Kept apart from disabledBits; only setSurfaceEnabled with persist set writes it, and it then
     * receives the same change as the live bits.
     */
    private val persistedDisabledBits = AtomicInteger(0)
    private val dirtyBits = AtomicInteger(0)

    // Overflow sets for surface ids without a builtin bit; created lazily on first use.
    @Volatile private var extraDisabled: MutableSet<String>? = null

    @Volatile private var persistedExtraDisabled: MutableSet<String>? = null

    @Volatile private var extraDirty: MutableSet<String>? = null

    private val entityLock = Any()

    private var trackedEntities: IntArray? = null

    private var trackedCount = 0

    /**
     * A builtin id is enabled when its bit is clear. Any other id counts as enabled unless it is
     * in extraDisabled, including when that set was never created.
     */
    override fun isSurfaceEnabled(surfaceId: String): Boolean {
        val bit = surfaceBit(surfaceId)
        if (bit != 0) return (disabledBits.get() and bit) == 0
        return extraDisabled?.contains(surfaceId) != true
    }

    fun setSurfaceEnabled(surfaceId: String, enabled: Boolean, persist: Boolean = false) {
        updateSurfaceBits(surfaceId, enabled, disabledBits, false)
        if (persist) {
            updateSurfaceBits(surfaceId, enabled, persistedDisabledBits, true)
        }
    }

    /**
     * For a builtin id, disabling "sidebar" ORs in 0b01000 and enabling ANDs with its inverse, so
     * only that bit changes. For any other id, enabling only removes it from an existing set, so
     * it never allocates one.
     */
    private fun updateSurfaceBits(surfaceId: String, enabled: Boolean, bits: AtomicInteger, isPersisted: Boolean) {
        val bit = surfaceBit(surfaceId)
        if (bit != 0) {
            if (enabled) {
                bits.getAndUpdate { it and bit.inv() }
            } else {
                bits.getAndUpdate { it or bit }
            }
            return
        }
        if (enabled) {
            if (isPersisted) {
                persistedExtraDisabled?.remove(surfaceId)
            } else {
                extraDisabled?.remove(surfaceId)
            }
            return
        }
        // A set is created only when a non-builtin id is disabled for the first time.
        val set = if (isPersisted) {
            persistedExtraDisabled ?: ConcurrentHashMap.newKeySet<String>().also { persistedExtraDisabled = it }
        } else {
            extraDisabled ?: ConcurrentHashMap.newKeySet<String>().also { extraDisabled = it }
        }
        set.add(surfaceId)
    }

    fun disabledSurfacesSnapshot(): Set<String> =
        snapshotDisabled(disabledBits.get(), extraDisabled)

    fun persistedDisabledSurfacesSnapshot(): Set<String> =
        snapshotDisabled(persistedDisabledBits.get(), persistedExtraDisabled)

    /**
     * Bit i is read as BUILTIN_SURFACES[i], so bits 0b10001 give "nametag" and "tablist". Each
     * call builds a new set, except when nothing is disabled.
     */
    private fun snapshotDisabled(bits: Int, extra: Set<String>?): Set<String> {
        if (bits == 0 && extra.isNullOrEmpty()) return emptySet()
        val result = HashSet<String>(4)
        for (i in BUILTIN_SURFACES.indices) {
            if (bits and (1 shl i) != 0) result.add(BUILTIN_SURFACES[i])
        }
        if (extra != null) result.addAll(extra)
        return result
    }

    override fun markDirty(surfaceId: String) {
        val bit = surfaceBit(surfaceId)
        if (bit != 0) {
            dirtyBits.getAndUpdate { it or bit }
            return
        }
        val set = extraDirty ?: synchronized(this) { extraDirty ?: ConcurrentHashMap.newKeySet<String>().also { extraDirty = it } }
        set.add(surfaceId)
    }

    fun hasDirty(): Boolean = dirtyBits.get() != 0 || !extraDirty.isNullOrEmpty()

    /**
     * The plain read skips the atomic update when the bit is already clear. The result comes from
     * the value before the update, so two concurrent callers cannot both get true for the same
     * bit.
     */
    fun consumeDirty(surfaceId: String): Boolean {
        val bit = surfaceBit(surfaceId)
        if (bit != 0) {
            if ((dirtyBits.get() and bit) == 0) return false
            val prev = dirtyBits.getAndUpdate { it and bit.inv() }
            return (prev and bit) != 0
        }
        return extraDirty?.remove(surfaceId) ?: false
    }

    /**
     * The first id allocates room for 4. Repeated ids are dropped by a linear scan, and a full
     * array doubles, so the fifth id grows it from 4 to 8.
     */
    override fun trackEntity(entityId: Int) {
        synchronized(entityLock) {
            var arr = trackedEntities
            if (arr == null) {
                arr = IntArray(4)
                trackedEntities = arr
                arr[0] = entityId
                trackedCount = 1
                return
            }
            for (i in 0 until trackedCount) {
                if (arr[i] == entityId) return
            }
            if (trackedCount == arr.size) {
                arr = arr.copyOf(arr.size * 2)
                trackedEntities = arr
            }
            arr[trackedCount++] = entityId
        }
    }

    /**
     * The last entry fills the gap, so order is not kept: removing 5 from [5, 7, 9] leaves [9, 7].
     */
    override fun untrackEntity(entityId: Int) {
        synchronized(entityLock) {
            val arr = trackedEntities ?: return
            for (i in 0 until trackedCount) {
                if (arr[i] == entityId) {
                    trackedCount--
                    arr[i] = arr[trackedCount]
                    return
                }
            }
        }
    }

    // Returns the tracked entity ids and clears the tracking state.
    fun drainTrackedEntities(): IntArray = synchronized(entityLock) {
        val arr = trackedEntities
        val n = trackedCount
        trackedEntities = null
        trackedCount = 0
        when {
            arr == null || n == 0 -> EMPTY_INT_ARRAY
            // The internal array can be returned as is, because the session has already dropped
            // its reference to it. Otherwise the array is trimmed to the count.
            n == arr.size -> arr
            else -> arr.copyOf(n)
        }
    }

    private companion object {
        val EMPTY_INT_ARRAY = IntArray(0)

        val BUILTIN_SURFACES = arrayOf(
            "nametag",
            "belowname",
            "hologram",
            "sidebar",
            "tablist",
            "bossbar",
        )

        /**
         * Each builtin id gets one distinct bit whose position matches its index in
         * BUILTIN_SURFACES, and 0 marks an id with no bit.
         */
        fun surfaceBit(surfaceId: String): Int = when (surfaceId) {
            "nametag" -> 0b00001
            "belowname" -> 0b00010
            "hologram" -> 0b00100
            "sidebar" -> 0b01000
            "tablist" -> 0b10000
            "bossbar" -> 0b100000
            else -> 0
        }
    }
}
