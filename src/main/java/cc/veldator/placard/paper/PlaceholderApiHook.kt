package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.viewer.ViewerSession
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Bukkit

/**
 * With the default tick of -1, cached values are never served as fresh and every call resolves
 * again.
 */
class PlaceholderApiHook(private val currentTick: () -> Long = { -1L }) {
    private val miniMessage: MiniMessage = MiniMessage.miniMessage()
    private val cache = ConcurrentHashMap<UUID, ConcurrentHashMap<String, CachedPapiEntry>>() // outer = viewer uuid, inner = raw papi key
    // rawKey -> "%rawKey%", so the token is not rebuilt on every call.
    private val tokenCache = ConcurrentHashMap<String, String>(64)

    fun resolve(viewer: ViewerSession, rawKey: String): PlaceholderValue? {
        val tick = currentTick()
        val viewerCache = cache[viewer.uuid]
        val cached = viewerCache?.get(rawKey)
        // A cached value is reused only within the same non-negative tick.
        if (cached != null && tick >= 0 && cached.tick == tick) {
            return cached.value
        }

        val player = Bukkit.getPlayer(viewer.uuid) ?: return null
        // PAPI expansions may call Bukkit APIs - must be on player's region thread
        if (!Bukkit.isOwnedByCurrentRegion(player)) {
            // Cannot resolve off-thread; surface stale value (if any).
            return cached?.value
        }

        val token = tokenCache.computeIfAbsent(rawKey) { "%${it}%" }
        // If an expansion throws, the stale value is returned instead of the exception.
        val resolved = runCatching { PlaceholderAPI.setPlaceholders(player, token) }.getOrNull()
            ?: return cached?.value

        // An unchanged token means no expansion handled the key. It is cached as null for this
        // tick.
        if (resolved == token) {
            if (tick >= 0) {
                (viewerCache ?: cache.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(4) })[rawKey] =
                    CachedPapiEntry(tick, null)
            }
            return null
        }

        // Reuse the previous value when the text is unchanged and carries no legacy codes.
        val hasLegacyCodes = resolved.indexOf('§') >= 0 || resolved.indexOf('&') >= 0
        val value = when {
            cached != null && cached.value?.text == resolved && !hasLegacyCodes -> cached.value
            hasLegacyCodes -> PlaceholderValue(miniMessage.escapeTags(resolved), true)
            else -> PlaceholderValue(resolved, false)
        }
        (viewerCache ?: cache.computeIfAbsent(viewer.uuid) { ConcurrentHashMap(4) })[rawKey] = CachedPapiEntry(tick, value)
        return value
    }

    // tokenCache is kept because tokens do not depend on the viewer.
    fun clear(uuid: UUID) {
        cache.remove(uuid)
    }

    /** Drop all cached PAPI responses. */
    fun clearAll() {
        cache.clear()
        tokenCache.clear()
    }

    private class CachedPapiEntry(val tick: Long, val value: PlaceholderValue?)
}
