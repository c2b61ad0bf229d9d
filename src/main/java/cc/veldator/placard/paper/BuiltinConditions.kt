/*
 * Registers named condition factories that turn a raw argument string into a per-viewer Condition.
 * Each factory parses its argument once, when the registry invokes it. The returned Condition
 * queries the supplied lookups on every evaluation, keyed by the viewer's uuid. Any empty or
 * malformed argument yields a Condition that is always false instead of throwing. Position, world
 * and state checks read snapshotLookup. Group, weight and meta checks read rankLookup, and groups
 * fall back to permissionChecker. With the default lookups, rank data is absent and the server
 * name is null, so weight comparisons see 0.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.api.condition.ConditionRegistry
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.surface.nametag.TargetPlayerState
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object BuiltinConditions {
    /**
     * The lookup functions are captured by every Condition built here, so they must stay callable
     * for as long as those conditions can be evaluated.
     */
    fun registerAll(
        registry: ConditionRegistry,
        snapshotLookup: (UUID) -> TargetPlayerState?,
        rankLookup: (UUID) -> PlayerRankSnapshot? = { null },
        permissionChecker: (ViewerSession, String) -> Boolean = { _, _ -> false },
        serverNameLookup: () -> String? = { null }
    ) {
        registry.register("sneaking") { _ ->
            Condition { viewer -> snapshotLookup(viewer.uuid)?.sneaking ?: false }
        }
        registry.register("invisible") { _ ->
            Condition { viewer -> snapshotLookup(viewer.uuid)?.invisible ?: false }
        }
        registry.register("spectator") { _ ->
            Condition { viewer -> snapshotLookup(viewer.uuid)?.spectator ?: false }
        }
        // Entries are trimmed and uppercased, so "survival, creative" becomes {SURVIVAL,
        // CREATIVE}. The snapshot's gameMode is compared as stored, not uppercased.
        registry.register("gamemode") { raw ->
            val modes = raw.split(',')
                .mapNotNull { it.trim().uppercase().takeIf { s -> s.isNotEmpty() } }
                .toSet()
            if (modes.isEmpty()) {
                Condition { false }
            } else {
                Condition { viewer ->
                    val state = snapshotLookup(viewer.uuid)
                    // A missing snapshot gives null, which is never in a set of non-empty strings,
                    // so the result is false.
                    state?.gameMode in modes
                }
            }
        }
        registry.register("y") { raw ->
            parseCoordinateCondition(raw, snapshotLookup) { it.y }
        }
        // "altitude" is the same check as "y", with the same parser and the same extractor.
        registry.register("altitude") { raw ->
            parseCoordinateCondition(raw, snapshotLookup) { it.y }
        }
        registry.register("region") { raw ->
            parseRegionCondition(raw, snapshotLookup)
        }
        registry.register("distance") { raw ->
            parseDistanceCondition(raw, snapshotLookup)
        }
        registry.register("group") { raw ->
            parseGroupCondition(raw, primaryOnly = true, rankLookup, permissionChecker)
        }
        registry.register("in_group") { raw ->
            parseGroupCondition(raw, primaryOnly = false, rankLookup, permissionChecker)
        }
        registry.register("weight") { raw ->
            parseWeightCondition(raw, rankLookup)
        }
        registry.register("meta") { raw ->
            parseMetaCondition(raw, rankLookup)
        }
        registry.register("server") { raw ->
            val servers = raw.split(',')
                .mapNotNull { it.trim().lowercase().takeIf { s -> s.isNotEmpty() } }
                .toSet()
            if (servers.isEmpty()) {
                Condition { false }
            } else {
                Condition {
                     // Both sides are lowercased, so the server match ignores case. A null server
                     // name never matches.
                     val current = serverNameLookup()?.lowercase()
                     current != null && current in servers
                 }
            }
        }
    }

    private fun parseGroupCondition(
        raw: String,
        primaryOnly: Boolean,
        rankLookup: (UUID) -> PlayerRankSnapshot?,
        permissionChecker: (ViewerSession, String) -> Boolean
    ): Condition {
        // Duplicate and blank entries collapse, so "Admin, ,admin,mod" becomes {admin, mod}.
        val groups = raw.split(',').mapNotNull { it.trim().lowercase().takeIf { s -> s.isNotEmpty() } }.toSet()
        if (groups.isEmpty()) return Condition { false }
        return Condition { viewer ->
            val rank = rankLookup(viewer.uuid)
            // The permission fallback is used only when rankLookup returns null, never in addition
            // to rank data.
            if (rank == null) {
                // Without rank data, fall back to "group.<name>" permissions
                groups.any { permissionChecker(viewer, "group.$it") }
            } else {
                if (primaryOnly) {
                    // The primary group is compared as stored while the wanted names are
                    // lowercased, so only a lowercase group name can match.
                    rank.primaryGroup in groups
                } else {
                    // in_group also accepts a match on any inherited group.
                    rank.primaryGroup in groups || rank.groups.any { it in groups }
                }
            }
        }
    }

    private fun parseWeightCondition(raw: String, rankLookup: (UUID) -> PlayerRankSnapshot?): Condition {
        val trimmed = raw.trim()
        val rangeIdx = trimmed.indexOf("..")
        // The index must be above zero, so "..5" is not read as a range. It then fails integer
        // parsing and yields false.
        if (rangeIdx > 0) {
            val a = trimmed.substring(0, rangeIdx).trim().toIntOrNull() ?: return Condition { false }
            val b = trimmed.substring(rangeIdx + 2).trim().toIntOrNull() ?: return Condition { false }
            // The ends are ordered, so "10..3" behaves as the inclusive range 3..10.
            val min = min(a, b)
            val max = max(a, b)
            return Condition { viewer ->
                val w = rankLookup(viewer.uuid)?.weight ?: 0
                w in min..max
            }
        }

        // Two-character operators first so ">=" is not read as ">"
        val ops = listOf(">=", "<=", "!=", "==", ">", "<")
        for (op in ops) {
            if (trimmed.startsWith(op)) {
                val target = trimmed.substring(op.length).trim().toIntOrNull() ?: return Condition { false }
                return Condition { viewer ->
                    val w = rankLookup(viewer.uuid)?.weight ?: 0
                    // The operator string is captured, and the comparison is chosen on each
                    // evaluation.
                    when (op) {
                        ">=" -> w >= target
                        "<=" -> w <= target
                        "!=" -> w != target
                        "==" -> w == target
                        ">" -> w > target
                        "<" -> w < target
                        else -> false
                    }
                }
            }
        }

        // A bare integer such as "5" needs an exact weight match. Text like "=5" reaches here and
        // fails to parse.
        val exact = trimmed.toIntOrNull() ?: return Condition { false }
        return Condition { viewer -> (rankLookup(viewer.uuid)?.weight ?: 0) == exact }
    }

    private fun parseMetaCondition(raw: String, rankLookup: (UUID) -> PlayerRankSnapshot?): Condition {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return Condition { false }
        val eqIdx = trimmed.indexOf('=')
        // The '=' must follow at least one character. "=x" is therefore treated as a bare key
        // named "=x".
        if (eqIdx > 0) {
            // Keys are lowercased before lookup, so they match only meta maps keyed in lowercase.
            // Expected values are compared ignoring case, so "prefix=VIP" matches "vip".
            val key = trimmed.substring(0, eqIdx).trim().lowercase()
            val expected = trimmed.substring(eqIdx + 1).trim()
            return Condition { viewer ->
                val actual = rankLookup(viewer.uuid)?.meta?.get(key)
                // "key=" with nothing after it matches only a present, empty meta value.
                actual?.equals(expected, ignoreCase = true) == true
            }
        }
        // Bare key: true when the meta value is present and non-empty
        val key = trimmed.lowercase()
        return Condition { viewer ->
            val s = rankLookup(viewer.uuid)?.meta?.get(key)
            !s.isNullOrEmpty()
        }
    }

    private fun parseCoordinateCondition(
        raw: String,
        snapshotLookup: (UUID) -> TargetPlayerState?,
        extractor: (TargetPlayerState) -> Double
    ): Condition {
        val trimmed = raw.trim()

        val rangeIdx = trimmed.indexOf("..")
        if (rangeIdx > 0) {
            // NaN and infinite bounds are rejected, so the range always has finite ends.
            val a = trimmed.substring(0, rangeIdx).trim().toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: return Condition { false }
            val b = trimmed.substring(rangeIdx + 2).trim().toDoubleOrNull()?.takeIf { it.isFinite() }
                ?: return Condition { false }
            val min = min(a, b)
            val max = max(a, b)
            return Condition { viewer ->
                val state = snapshotLookup(viewer.uuid) ?: return@Condition false
                val v = extractor(state)
                v in min..max
            }
        }

        val ops = listOf(">=", "<=", "!=", "==", ">", "<")
        for (op in ops) {
            if (trimmed.startsWith(op)) {
                val target = trimmed.substring(op.length).trim().toDoubleOrNull()?.takeIf { it.isFinite() }
                    ?: return Condition { false }
                return Condition { viewer ->
                    val state = snapshotLookup(viewer.uuid) ?: return@Condition false
                    val v = extractor(state)
                    when (op) {
                        ">=" -> v >= target
                        "<=" -> v <= target
                        "!=" -> v != target
                        "==" -> v == target
                        ">" -> v > target
                        "<" -> v < target
                        else -> false
                    }
                }
            }
        }

        // A plain number matches on the whole-block value
        val exact = trimmed.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return Condition { false }
        return Condition { viewer ->
            val state = snapshotLookup(viewer.uuid) ?: return@Condition false
            // The block is the floor on both sides, so "64" matches y in [64, 65) and "-1" matches
            // y in [-1, 0).
            floor(extractor(state)) == floor(exact)
        }
    }

    // Format: world:x,y,z..x,y,z
    private fun parseRegionCondition(raw: String, snapshotLookup: (UUID) -> TargetPlayerState?): Condition {
        val colonIdx = raw.indexOf(':')
        // A non-empty world name must come before the first colon.
        if (colonIdx <= 0) return Condition { false }

        val world = raw.substring(0, colonIdx).trim()
        val sequence = raw.substring(colonIdx + 1).trim()

        // Only the first ".." divides the two corners.
        val parts = sequence.split("..", limit = 2)
        if (parts.size != 2) return Condition { false }

        // Entries that fail to parse are dropped rather than rejecting the whole argument, so only
        // the final count of three is enforced.
        val p1 = parts[0].split(',').mapNotNull { it.trim().toDoubleOrNull()?.takeIf { v -> v.isFinite() } }
        val p2 = parts[1].split(',').mapNotNull { it.trim().toDoubleOrNull()?.takeIf { v -> v.isFinite() } }

        if (p1.size != 3 || p2.size != 3) return Condition { false }

        // Each axis is ordered separately, so either pair of opposite corners describes the same
        // box.
        val minX = min(p1[0], p2[0])
        val maxX = max(p1[0], p2[0])
        val minY = min(p1[1], p2[1])
        val maxY = max(p1[1], p2[1])
        val minZ = min(p1[2], p2[2])
        val maxZ = max(p1[2], p2[2])

        return Condition { viewer ->
            val snap = snapshotLookup(viewer.uuid) ?: return@Condition false
            // World names are compared ignoring case.
            if (!snap.world.equals(world, ignoreCase = true)) return@Condition false
            // Box edges are inclusive on all three axes.
            snap.x in minX..maxX && snap.y in minY..maxY && snap.z in minZ..maxZ
        }
    }

    // Format: world:x,y,z:radius
    private fun parseDistanceCondition(raw: String, snapshotLookup: (UUID) -> TargetPlayerState?): Condition {
        val parts = raw.split(':')
        // The argument must have exactly three colon-separated parts, so a world name containing
        // ':' is rejected.
        if (parts.size != 3) return Condition { false }

        val world = parts[0].trim()
        val coords = parts[1].split(',').mapNotNull { it.trim().toDoubleOrNull()?.takeIf { v -> v.isFinite() } }
        val radius = parts[2].trim().toDoubleOrNull() ?: return Condition { false }

        // A NaN radius also fails here because it is not finite, and a negative radius is refused.
        if (coords.size != 3 || radius < 0 || !radius.isFinite()) return Condition { false }

        val cx = coords[0]
        val cy = coords[1]
        val cz = coords[2]
        // Squared distances are compared to avoid a square root. With radius 5, a target offset by
        // (3, 4, 0) gives 25 <= 25, which counts as inside.
        val radiusSquared = radius * radius

        return Condition { viewer ->
            val snap = snapshotLookup(viewer.uuid) ?: return@Condition false
            if (!snap.world.equals(world, ignoreCase = true)) return@Condition false

            val dx = snap.x - cx
            val dy = snap.y - cy
            val dz = snap.z - cz
            val distSquared = dx * dx + dy * dy + dz * dz
            distSquared <= radiusSquared
        }
    }
}
