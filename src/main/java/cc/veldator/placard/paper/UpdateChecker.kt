/*
 * Checks for a newer published release on a background thread and tells eligible players about it.
 * checkAsync hands fetchLatestRelease to the scheduler's async runner and compares the best
 * release against currentVersion with isNewer. Only a newer result is stored in latestVersion.
 * notifyIfOutdated reads that field, so it sends nothing until a check has succeeded. Once set,
 * the field is never cleared.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.core.scheduler.Scheduler
import com.google.gson.JsonParser
import net.kyori.adventure.text.event.ClickEvent
import org.bukkit.entity.Player
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.logging.Logger

/**
 * Modrinth update checker — pings the project's version API on a background
 * thread and notifies operators (or holders of `placard.command.reload`)
 * when a newer release than [currentVersion] is available.
 */
class UpdateChecker(
    private val currentVersion: String,
    private val scheduler: Scheduler,
    private val logger: Logger,
    private val messages: Messages,
    private val debugEnabled: () -> Boolean,
) {
    @Volatile
    var latestVersion: String? = null
        private set

    fun checkAsync() {
        scheduler.runAsync {
            // Network, HTTP and JSON errors end up in onFailure and are logged only when debug is
            // on. latestVersion then keeps its previous value.
            runCatching { fetchLatestRelease() }
                .onSuccess { latest ->
                    if (latest != null && isNewer(latest, currentVersion)) {
                        latestVersion = latest
                        logger.info("A new version of Placard is available: $latest (current: $currentVersion)")
                        logger.info("Download: $DOWNLOAD_URL")
                    }
                }
                .onFailure { err ->
                    if (debugEnabled()) logger.warning("Update check failed: ${err.message}")
                }
        }
    }

    fun notifyIfOutdated(player: Player) {
        // The method exits quietly when no newer version is known, or when the player is neither
        // op nor holds the reload permission.
        val latest = latestVersion ?: return
        if (!player.isOp && !player.hasPermission("placard.command.reload")) return
        scheduler.runPlayer(player.uniqueId) {
            // The task runs later on the player's scheduler, and the player may have disconnected
            // by then.
            if (!player.isOnline) return@runPlayer
            val link = messages.get("update.download")
                .clickEvent(ClickEvent.openUrl(DOWNLOAD_URL))
            player.sendMessage(messages.get("update.available", "latest" to latest, "current" to currentVersion).append(link))
        }
    }

    /**
     * Returns the highest version_number among entries whose version_type is "release". It returns
     * null on a non-200 status, a non-array body or when no release is listed. Send failures
     * propagate to checkAsync.
     */
    private fun fetchLatestRelease(): String? {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(System.getProperty("placard.update-url", MODRINTH_API_URL)))
            .timeout(Duration.ofSeconds(5))
            .header("User-Agent", "Placard/$currentVersion (https://plugin-author.example)")
            .GET()
            .build()
        val response = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build()
            .use { client ->
                client.send(request, HttpResponse.BodyHandlers.ofString())
            }
        if (response.statusCode() != 200) return null
        val parsed = JsonParser.parseString(response.body())
        if (!parsed.isJsonArray) return null
        var best: String? = null
        for (element in parsed.asJsonArray) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            // An entry with a missing or non-primitive field is skipped rather than failing the
            // whole check.
            val typeEl = obj.get("version_type") ?: continue
            if (!typeEl.isJsonPrimitive || !typeEl.asString.equals("release", ignoreCase = true)) continue
            val verEl = obj.get("version_number") ?: continue
            if (!verEl.isJsonPrimitive) continue
            val ver = verEl.asString
            // The comparison is numeric, so among 1.2.0 and 1.10.0 the result is 1.10.0.
            if (best == null || isNewer(ver, best)) best = ver
        }
        return best
    }

    companion object {
        private const val MODRINTH_API_URL = "https://api.modrinth.com/v2/project/placard/version"
        private const val DOWNLOAD_URL = "https://modrinth.com/plugin/placard"

        /**
         * `true` when [candidate] is a newer release than [current]. Both
         * arguments are SemVer-ish strings; suffixes after `+` or `-` are
         * stripped before the numeric comparison, and on equal numbers a
         * release beats a pre-release of [current].
         */
        internal fun isNewer(candidate: String, current: String): Boolean {
            val cand = parseSemver(candidate)
            val curr = parseSemver(current)
            // The shorter list is padded with zeros, so 1.2 and 1.2.0 compare equal.
            val maxLen = maxOf(cand.size, curr.size)
            for (i in 0 until maxLen) {
                val c = cand.getOrElse(i) { 0 }
                val cur = curr.getOrElse(i) { 0 }
                if (c != cur) return c > cur
            }
            // On equal numbers, 1.3.0 beats 1.3.0-beta, but 1.2 against 1.2.0 gives false.
            return current.contains('-') && !candidate.contains('-')
        }

        /**
         * A leading v is dropped, so "v2.1.0-rc1" becomes [2, 1, 0]. Non-numeric parts become 0,
         * so "2.x" becomes [2, 0].
         */
        private fun parseSemver(raw: String): List<Int> =
            raw.trim()
                .trimStart('v', 'V')
                .substringBefore('-')
                .substringBefore('+')
                .split('.')
                .map { it.toIntOrNull() ?: 0 }
    }
}
