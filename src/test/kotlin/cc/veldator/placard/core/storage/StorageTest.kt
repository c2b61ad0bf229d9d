/*
 * Round-trips hologram definitions through YAML files in a temporary directory and checks what
 * loading makes of them. The storage is built over a condition registry that grants only the
 * "x.see" permission and reports "world" as every viewer's world, and each returned future is
 * joined before the next step. Two definitions are saved, a hand-written file is placed beside
 * them, and then loadAll, delete and a second loadAll run in that order, so each assertion depends
 * on the files the earlier steps left.
 */
package cc.veldator.placard.core.storage

import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.hologram.HologramStyle
import cc.veldator.placard.core.DirectScheduler
import cc.veldator.placard.core.MODERN
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import cc.veldator.placard.core.uuidOf
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletionException

class StorageTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `yaml hologram storage round trip`() {
        // With only "x.see" granted and "world" as the world for everyone, the saved expression
        // "permission:x.see and world:world" evaluates to true for any viewer.
        val conditions = ConditionRegistryImpl(PlaceholderRegistryImpl(), { _, permission -> permission == "x.see" }, { "world" })
        val storage = YamlHologramStorage(dir.resolve("holograms"), DirectScheduler, conditions)
        // Fills every field the YAML must keep, including an empty line, a negative z and pitch,
        // and a click action with a colon in its argument.
        val spawn = HologramDefinition(
            id = "spawn",
            source = HologramSource.CONFIG,
            location = HologramLocation("world_nether", 1.5, 70.0, -3.25, 90f, -10f),
            lines = listOf("<red>Hi", "%coins% coins", ""),
            viewDistance = 32.0,
            conditionExpression = "permission:x.see and world:world",
            style = HologramStyle("VERTICAL", "LEFT", 2f, 0.5f, 3f, 0f, 0.25f, -1f, 0x80FF0000.toInt(), 128, 150, true, true, true),
            clickActions = listOf("[message] hi", "[command] say a:b"),
        )
        storage.save(spawn).join()
        storage.save(HologramDefinition("bare", HologramSource.API, null, emptyList())).join()
        // written by hand: no id, out-of-range values
        Files.writeString(
            dir.resolve("holograms/old.yaml"),
            "view-distance: 500\nlocation:\n  world: w\nstyle:\n  scale: {x: 100}\n  text-opacity: 300\n",
        )

        // The hand-written file has no id, so it shows up under "old", its file name without the
        // extension.
        val loaded = storage.loadAll().join().associateBy { it.id }
        // The loaded copy carries a condition parsed from conditionExpression, which the saved one
        // lacks; clearing it must leave a value equal to the saved definition.
        assertEquals(spawn, loaded.getValue("spawn").copy(condition = null))
        assertTrue(loaded.getValue("spawn").condition!!.evaluate(ViewerSessionImpl(uuidOf("Alice"), "Alice", MODERN)))
        assertEquals(HologramDefinition("bare", HologramSource.CONFIG, null, emptyList()), loaded.getValue("bare"))
        val old = loaded.getValue("old")
        // Coordinates missing from the location default to x 0, y 64 and z 0.
        assertEquals(HologramLocation("w", 0.0, 64.0, 0.0), old.location)
        // A view distance of 500 is capped at 256.
        assertEquals(256.0, old.viewDistance)
        // A scale x of 100 is capped at 64 and a text opacity of 300 at 255, and every other style
        // field takes its HologramStyle default.
        assertEquals(HologramStyle(scaleX = 64f, textOpacity = 255), old.style)

        // delete answers true when it removed a file and false when the id has no file, as the
        // second call shows.
        assertTrue(storage.delete("spawn").join())
        assertFalse(storage.delete("spawn").join())
        assertTrue(storage.delete("old").join())
        // An id that reaches outside the directory is refused, the error surfaces from join as a
        // CompletionException, and the final load shows that "bare" is still there.
        assertThrows(CompletionException::class.java) { storage.delete("../bare").join() }
        assertEquals(listOf("bare"), storage.loadAll().join().map { it.id })
    }
}
