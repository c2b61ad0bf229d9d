/*
 * Resolves a string key to a SkinProfile, returning a cached or immediately available profile, or
 * else queuing one background lookup per key through the scheduler. Successful results go into a
 * bounded cache. Failures are remembered with a timestamp, so calls within the TTL return null
 * without querying again. A miss returns null. The optional callback runs only after an async
 * lookup has stored its profile, so callers can ask again and hit the cache.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.core.scheduler.Scheduler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SkinResolver(
    private val scheduler: Scheduler,
    private val lookupBackend: SkinLookupBackend?,
    maxCacheSize: Int = 512,
    private val negativeCacheTtlMillis: Long = 60_000L,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Sizes below 16 are raised to 16, so a requested size of 0 still gives a 16-entry limit.
    private val maxCacheSize: Int = maxCacheSize.coerceAtLeast(16)
    private val cache = ConcurrentHashMap<String, SkinProfile>(64)
    // Keys whose last lookup failed, with the time of that failure.
    private val failedAt = ConcurrentHashMap<String, Long>()
    // Keys with a lookup queued or running. A false result from add() keeps a second concurrent
    // caller from scheduling the same key.
    private val inflight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun resolveOrSchedule(key: String, onResolved: (() -> Unit)? = null): SkinProfile? {
        if (key.isBlank()) return null
        cache[key]?.let { return it }
        lookupBackend?.lookupImmediate(key)?.let { immediate ->
            failedAt.remove(key)
            putBounded(key, immediate)
            return immediate
        }
        val lastFail = failedAt[key]
        if (lastFail != null) {
            // Skip lookups that failed recently.
            if (clockMillis() - lastFail < negativeCacheTtlMillis) return null
            // The two-argument remove only clears the entry if it still holds lastFail, so a newer
            // failure recorded in the meantime is kept.
            failedAt.remove(key, lastFail)
        }
        val backend = lookupBackend ?: return null
        if (!inflight.add(key)) return null
        try {
            scheduler.runAsync {
                try {
                    val uuid = parseUuid(key)
                    val resolved = runCatching {
                        when {
                            // A key that parses as a UUID falls back to a name lookup when the
                            // UUID lookup gives null. Exceptions from either lookup become null
                            // and count as a failure.
                            uuid != null -> backend.lookupByUuid(uuid) ?: backend.lookupByName(key)
                            else -> backend.lookupByName(key)
                        }
                    }.getOrNull()
                    if (resolved != null) {
                        failedAt.remove(key)
                        putBounded(key, resolved)
                        onResolved?.invoke()
                    } else {
                        recordFailure(key)
                    }
                } finally {
                    // Clearing in finally lets a later call retry even if the callback throws.
                    inflight.remove(key)
                }
            }
        } catch (t: Throwable) {
            // If runAsync itself throws, the key is released so later calls can still schedule it.
            inflight.remove(key)
            throw t
        }
        return null
    }

    fun putCached(key: String, profile: SkinProfile) {
        failedAt.remove(key)
        putBounded(key, profile)
    }

    // Drops the whole cache once it reaches its size limit.
    private fun putBounded(key: String, profile: SkinProfile) {
        if (cache.size >= maxCacheSize) cache.clear()
        cache[key] = profile
    }

    private fun recordFailure(key: String) {
        val now = clockMillis()
        if (failedAt.size >= maxCacheSize) {
            // When the map is full, expired failures are pruned first. The whole map is cleared
            // only if none of them had expired.
            failedAt.entries.removeIf { (_, ts) -> now - ts >= negativeCacheTtlMillis }
            if (failedAt.size >= maxCacheSize) {
                failedAt.clear()
            }
        }
        failedAt[key] = now
    }

    private fun parseUuid(raw: String): UUID? = runCatching { UUID.fromString(raw) }.getOrNull()
}
