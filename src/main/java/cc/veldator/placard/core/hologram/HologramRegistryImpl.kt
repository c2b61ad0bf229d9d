/*
 * Keeps hologram definitions by id and answers lookups by world and by position without locking
 * readers. Every change runs under the instance monitor: it updates the concurrent map and then
 * rebuilds the volatile snapshots. These are a full list, per-world lists and per-world spatial
 * grids, and each rebuild increments a version counter. Readers only read those volatile fields,
 * so each field is either wholly old or wholly new, though two fields may briefly disagree.
 */
package cc.veldator.placard.core.hologram

import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramRegistry
import cc.veldator.placard.api.hologram.HologramSource
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor

class HologramRegistryImpl : HologramRegistry {
    private val holograms = ConcurrentHashMap<String, HologramDefinition>()
    private val versionCounter = AtomicLong(0L)

    @Volatile
    private var snapshot: List<HologramDefinition> = emptyList()

    @Volatile
    private var byWorldSnapshot: Map<String, List<HologramDefinition>> = emptyMap()

    @Volatile
    private var worldGrids: Map<String, WorldHologramGrid> = emptyMap()

    /**
     * Rises by one on every rebuild, so an unchanged value means no snapshot has been replaced
     * since it was last read.
     */
    fun version(): Long = versionCounter.get()

    override fun get(id: String): HologramDefinition? = holograms[id]

    override fun all(): Collection<HologramDefinition> = snapshot

    fun inWorld(world: String): List<HologramDefinition> {
        // Tries the exact name, then its lowercase form. For holograms stored under "World", a
        // query for "WORLD" misses the exact key but hits "world".
        return byWorldSnapshot[world] ?: byWorldSnapshot[world.lowercase()] ?: emptyList()
    }

    fun nearby(world: String, x: Double, z: Double): List<HologramDefinition> {
        // Returns candidates whose padded view range touches the queried cell. No exact distance
        // check happens here.
        return worldGrids[world]?.query(x, z)
            ?: worldGrids[world.lowercase()]?.query(x, z)
            ?: emptyList()
    }

    override fun register(definition: HologramDefinition) {
        synchronized(this) {
            holograms[definition.id] = definition
            rebuildSnapshots()
        }
    }

    override fun unregister(id: String): Boolean {
        synchronized(this) {
            val removed = holograms.remove(id) != null
            // A missing id triggers no rebuild, so the version stays the same.
            if (removed) rebuildSnapshots()
            return removed
        }
    }

    fun replaceConfigHolograms(definitions: List<HologramDefinition>) {
        synchronized(this) {
            val nextIds = definitions.mapTo(HashSet(definitions.size), HologramDefinition::id)
            // Incoming definitions overwrite any entry with the same id, whatever its source.
            definitions.forEach { hologram -> holograms[hologram.id] = hologram }
            // Drop config holograms that are no longer present in the new set.
            holograms.entries.removeIf { (id, hologram) ->
                hologram.source == HologramSource.CONFIG && id !in nextIds
            }
            rebuildSnapshots()
        }
    }

    private fun rebuildSnapshots() {
        val all = holograms.values.toList()
        snapshot = all

        // Definitions without a location or world stay in all() but are left out of the per-world
        // lists and grids.
        val grouped = all.groupBy { definition ->
            definition.location?.world?.lowercase() ?: return@groupBy null
        }.filterKeys { it != null }.mapKeys { it.key!! }

        val rawNames = hashMapOf<String, String>()
        for (definition in all) {
            val location = definition.location ?: continue
            val rawWorld = location.world
            // Keeps the first spelling met in map iteration order, which need not be registration
            // order.
            rawNames.putIfAbsent(rawWorld.lowercase(), rawWorld)
        }

        // Index each world under its lowercase name and, if different, its first-seen original name.
        val byWorld = HashMap<String, List<HologramDefinition>>(grouped.size * 4)
        val grids = HashMap<String, WorldHologramGrid>(grouped.size * 4)
        for ((world, entries) in grouped) {
            val grid = WorldHologramGrid.build(entries)
            byWorld[world] = entries
            grids[world] = grid
            rawNames[world]?.let { raw ->
                if (raw != world) {
                    byWorld[raw] = entries
                    grids[raw] = grid
                }
            }
        }
        byWorldSnapshot = byWorld
        worldGrids = grids
        // Incremented after both maps are published, so a changed version means the new indexes
        // are visible.
        versionCounter.incrementAndGet()
    }

    private class WorldHologramGrid(
        private val flat: List<HologramDefinition>?,
        private val cells: Map<Long, List<HologramDefinition>>,
        private val globalFallback: List<HologramDefinition>
    ) {
        fun query(x: Double, z: Double): List<HologramDefinition> {
            // Small worlds return their whole list whatever the position, including entries the
            // grid path would skip.
            flat?.let { return it }
            val key = cellKey(x, z)
            // A cell no hologram reaches yields only the fallback list.
            return cells[key] ?: globalFallback
        }

        companion object {
            private const val FLAT_THRESHOLD = 16
            private const val MAX_GRID_RADIUS = 256.0
            private const val HYSTERESIS_PADDING = 8.0
            private const val MAX_CELL_SPAN = 16

            fun build(list: List<HologramDefinition>): WorldHologramGrid {
                if (list.size <= FLAT_THRESHOLD) {
                    return WorldHologramGrid(
                        flat = list,
                        cells = emptyMap(),
                        globalFallback = emptyList()
                    )
                }

                val cells = HashMap<Long, MutableList<HologramDefinition>>()
                val fallback = mutableListOf<HologramDefinition>()
                for (hologram in list) {
                    val location = hologram.location ?: continue
                    // In grid mode, entries with non-finite coordinates or a non-positive view
                    // distance are never returned.
                    if (!location.x.isFinite() || !location.z.isFinite() || !hologram.viewDistance.isFinite() || hologram.viewDistance <= 0.0) continue
                    // Example: viewDistance 24 at x=100 pads to 32. floor(68) shr 6 = 1 and
                    // floor(132) shr 6 = 2, so the hologram is placed in cells 1 and 2.
                    val padded = hologram.viewDistance + HYSTERESIS_PADDING
                    if (padded > MAX_GRID_RADIUS) {
                        fallback += hologram
                        continue
                    }
                    val minCx = floor(location.x - padded).toInt() shr CELL_SHIFT
                    val maxCx = floor(location.x + padded).toInt() shr CELL_SHIFT
                    val minCz = floor(location.z - padded).toInt() shr CELL_SHIFT
                    val maxCz = floor(location.z + padded).toInt() shr CELL_SHIFT
                    // An inverted range or a span wider than 16 cells goes to the fallback list
                    // instead of many cells.
                    if (minCx > maxCx || minCz > maxCz ||
                        maxCx - minCx > MAX_CELL_SPAN || maxCz - minCz > MAX_CELL_SPAN
                    ) {
                        fallback += hologram
                        continue
                    }

                    for (cx in minCx..maxCx) {
                        for (cz in minCz..maxCz) {
                            cells.getOrPut(packCell(cx, cz)) { mutableListOf() }.add(hologram)
                        }
                    }
                }
                // Holograms too large for the grid are visible from every cell.
                if (fallback.isNotEmpty()) {
                    // Copies fallback entries into every bucket so that one map lookup returns
                    // them too.
                    for (bucket in cells.values) {
                        bucket += fallback
                    }
                }
                return WorldHologramGrid(null, cells, fallback)
            }
        }
    }

    companion object {
        /**
         * A shift of 6 makes cells 64 blocks wide. Because shr is arithmetic, x = -1 falls in cell
         * -1, not cell 0.
         */
        private const val CELL_SHIFT = 6

        fun cellKey(x: Double, z: Double): Long {
            val cx = floor(x).toInt() shr CELL_SHIFT
            val cz = floor(z).toInt() shr CELL_SHIFT
            return packCell(cx, cz)
        }

        // Packs cell x into the high 32 bits and cell z into the low 32 bits.
        private fun packCell(cx: Int, cz: Int): Long {
            // The mask stops a negative cz from sign-extending into the high bits. For example, cz
            // = -1 would otherwise turn every cx into -1.
            return (cx.toLong() shl 32) or (cz.toLong() and 0xFFFFFFFFL)
        }
    }
}
