/*
 * Runs the hologram feature end to end inside a Host and checks both the packets each player's
 * client received and the YAML saved for the hologram. hologramFile hands Host a callback that
 * writes a hologram file before the server starts. The Host extensions turn each player's received
 * packets into the text displays spawned at a spot, the entity ids destroyed, and the last
 * metadata value per entity and index. Each test runs console lines in order and follows every
 * state change with "tick" lines before it asserts.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.core.converter.ConverterYaml
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class HologramJobsTest {
    /**
     * Returns a callback rather than writing at once, so Host can run it on its fresh temp folder
     * before start; parent folders are created, trimIndent strips the raw string's indentation and
     * a final newline is added.
     */
    private fun hologramFile(id: String, yaml: String): (File) -> Unit = { folder ->
        File(folder, "plugins/Placard/holograms/$id.yml").apply { parentFile.mkdirs() }.writeText(yaml.trimIndent() + "\n")
    }

    /** The hologram displays (not riding name tags) the player has been sent at [x], [y]. */
    private fun Host.displaysAt(name: String, x: Double, y: Double = 65.0) = received<WrapperPlayServerSpawnEntity>(name)
        .filter { it.entityType == EntityTypes.TEXT_DISPLAY && it.position.x == x && it.position.y == y }

    /**
     * Flattens every destroy packet into one id list, so a membership check passes whether an
     * entity was destroyed alone or in a batch.
     */
    private fun Host.destroyed(name: String) = received<WrapperPlayServerDestroyEntities>(name).flatMap { it.entityIds.toList() }

    /** The last value the player's client was sent for [entityId] at metadata [index]. */
    private fun Host.metadata(name: String, entityId: Int, index: Int) = received<WrapperPlayServerEntityMetadata>(name)
        .filter { it.entityId == entityId }.flatMap { it.entityMetadata }.last { it.index == index }.value

    /** The last text the player's client was sent for [entityId]. */
    private fun Host.text(name: String, entityId: Int) =
        PlainTextComponentSerializer.plainText().serialize(metadata(name, entityId, 23) as Component)

    @Test
    fun `a hologram file shows within view distance and goes when out of range or its condition fails`() {
        Host(setUp = hologramFile("spawn", """
            view-distance: 16
            condition: "permission:see.spawn"
            location: {world: world, x: 5, y: 65, z: 0}
            lines: ["<gold>Spawn", "Hello %player_name%"]
        """)).use { h ->
            h.run("join Alice", "join Bob", "perm Alice see.spawn", "tick 2")
            // single() fails unless Alice received exactly one text display at x 5, y 65.
            val shown = h.displaysAt("Alice", 5.0).single()
            // Both YAML lines arrive joined by a newline in one display; the gold tag is gone in
            // plain text and %player_name% is filled for the viewer.
            assertEquals("Spawn\nHello Alice", h.text("Alice", shown.entityId))
            // Bob lacks see.spawn, so the condition keeps the display from ever being sent to him.
            assertEquals(emptyList<Any>(), h.displaysAt("Bob", 5.0))

            // x 40 is 35 blocks from the hologram at x 5, beyond its view-distance of 16, so
            // Alice's display is destroyed.
            h.run("move Alice 40 64 0", "tick 2")
            assertTrue(shown.entityId in h.destroyed("Alice"))
            h.run("move Alice 5 64 0", "tick 2")
            val again = h.displaysAt("Alice", 5.0).last()
            // Coming back into range spawns a new entity id instead of reusing the destroyed one.
            assertTrue(again.entityId != shown.entityId)
            // Revoking the permission removes the display even though Alice is still in range.
            h.run("perm Alice see.spawn false", "tick 2")
            assertTrue(again.entityId in h.destroyed("Alice"))
        }
    }

    /** The three built-in actions as a hologram click runs them. */
    @Test
    fun `a click runs message, console command and player command with the player's name, refusing control characters`() {
        // The third command's YAML string holds a real newline from "\n", which the test expects
        // to be refused; the slash before the first command does not stop it from running as
        // console.
        Host(setUp = hologramFile("board", """
            location: {world: world, x: 2, y: 65, z: 0}
            lines: ["Board"]
            click-actions:
              - "[message] <green>Hi %player_name%"
              - "[command] /placard hologram edit board addline console %player%"
              - "[command] placard hologram edit board addline bad\nline"
              - "[player_command] placard hologram edit board addline player %player%"
        """)).use { h ->
            h.run("join Alice", "tick 2")
            // The INTERACTION entity is the clickable hitbox, and the hologram spawns exactly one
            // for Alice.
            val hitbox = h.received<WrapperPlayServerSpawnEntity>("Alice").single { it.entityType == EntityTypes.INTERACTION }
            h.run("click Alice ${hitbox.entityId}", "tick 3")
            assertTrue("Hi Alice" in h.chat("Alice"), h.chat("Alice").toString())
            // The console may edit; Alice, without placard.command, may not.
            assertTrue(h.chat("Alice").any { "Unknown command" in it }, h.chat("Alice").toString())
            // Only the console command changed the lines; the command holding a newline and
            // Alice's own command added nothing.
            assertEquals(listOf("Board", "console Alice"), h.plugin.engine.holograms.get("board")!!.lines)

            h.run("perm Alice placard.command", "perm Alice placard.command.hologram", "tick 2")
            // last picks the newest hitbox Alice received, since single would fail once more than
            // one had been sent.
            val next = h.received<WrapperPlayServerSpawnEntity>("Alice").last { it.entityType == EntityTypes.INTERACTION }
            Thread.sleep(300) // past the click cooldown
            h.run("click Alice ${next.entityId}", "tick 3")
            // Sorted because the test does not fix the order of the second click's console and
            // player commands; this click adds a second "console Alice" and, with the permissions
            // now granted, "player Alice".
            assertEquals(listOf("Board", "console Alice", "console Alice", "player Alice"), h.plugin.engine.holograms.get("board")!!.lines.sorted())
        }
    }

    @Test
    fun `hologram commands change the hologram for viewers and in its file, and refuse bad input`() {
        Host().use { h ->
            h.run("join Alice", "join Bob", "op Alice", "tick 2")
            // Runs one hologram command as Alice, ticks, and returns her last chat line, which is
            // the command's reply.
            val say = { line: String -> h.run("as Alice /placard hologram $line", "tick 2"); h.chat("Alice").last() }
            val file = File(h.data, "holograms/board.yml")
            // Reloads the file on every call so each check sees the latest save.
            fun saved() = ConverterYaml.load(file.toPath())

            // The '.' falls outside the allowed characters, so nothing is created.
            assertEquals("Placard » Invalid hologram id 'bad.id': use 1-48 letters, digits, '_' or '-'.", say("create bad.id Hi"))
            assertEquals("Placard » Hologram board created.", say("create board <gold>Board"))
            // Bob sees the new display at y 65.5, while list below prints the location as (0, 65,
            // 0).
            val shown = h.displaysAt("Bob", 0.0, 65.5).single()
            assertEquals("Board", h.text("Bob", shown.entityId))
            assertEquals(" - board world (0, 65, 0)", say("list"))

            // The same text set again, then the only line removed and added back: it keeps updating.
            say("edit board setline 1 <gold>Board")
            say("edit board billboard fixed")
            // The fixed billboard reaches Bob's client as byte 0 at metadata index 15.
            assertEquals(0.toByte(), h.metadata("Bob", shown.entityId, 15))
            say("edit board setline 1 %player_name%")
            say("edit board removeline 1")
            say("edit board addline %player_name%")
            // The display entity survives the line being removed and re-added, and still resolves
            // the placeholder per viewer.
            assertEquals("Bob", h.text("Bob", shown.entityId))

            say("edit board setline 1 Title")
            say("edit board 3 third")
            say("edit board addline more")
            say("edit board insertline 2 inserted")
            assertEquals("Placard » Line 3 removed from board.", say("edit board removeline 3"))
            assertEquals("Placard » Line 9 does not exist.", say("edit board removeline 9"))
            assertEquals("Placard » Unknown hologram: nope", say("edit nope addline x"))
            assertEquals("Title\ninserted\nthird\nmore", h.text("Bob", shown.entityId))
            // The saved file keeps the same lines, in the same order, as Bob's display.
            assertEquals(listOf("Title", "inserted", "third", "more"), saved().node("lines").getList(String::class.java))

            // Named colours are refused; only the listed forms are accepted.
            assertEquals("Placard » Invalid colour 'blue': use #RRGGBB, #AARRGGBB, 'transparent' or 'default'.", say("edit board background blue"))
            assertTrue("Invalid billboard" in say("edit board billboard sideways"))
            for (edit in listOf("background #80112233", "billboard fixed", "alignment left", "opacity 128", "linewidth 300",
                "shadow true", "seethrough true", "defaultbackground true", "translation 0 0.5 0", "scale 1 2 3", "rotation 90 10", "viewdistance 20")) {
                // Each edit must be acknowledged with " set to "; the edit string is passed as the
                // failure message.
                assertTrue(" set to " in say("edit board $edit"), edit)
            }
            // 0x80112233 is a Long; toInt() wraps it to a negative Int because its top bit is set,
            // which is what the saved ARGB colour reads back as. The first rotation number ends up
            // as the location's yaw, not under style.
            val style = saved().node("style")
            assertEquals(
                listOf("FIXED", "LEFT", 0x80112233.toInt(), 128, 300, true, true, true, 0.5, 3.0, 20.0, 90.0),
                listOf(style.node("billboard").string, style.node("alignment").string, style.node("background-color").int,
                    style.node("text-opacity").int, style.node("line-width").int, style.node("shadow").boolean,
                    style.node("see-through").boolean, style.node("default-background").boolean, style.node("translation", "y").double,
                    style.node("scale", "z").double, saved().node("view-distance").double, saved().node("location", "yaw").double),
            )
            say("edit board info")
            // info replies with three lines, so the last three chat lines are compared.
            assertEquals(listOf("Billboard: FIXED Alignment: LEFT Scale: 1.0,2.0,3.0", "Background: #80112233 Opacity: 128 Shadow: true See-through: true",
                "Line width: 300 View distance: 20.0 Lines: 4"), h.chat("Alice").takeLast(3))

            h.run("move Alice 10 64 10")
            assertEquals("Placard » Hologram board moved to your position.", say("edit board movehere"))
            // Alice stood at y 64 and the hologram is saved at y 65.5, 1.5 above her.
            assertEquals(listOf(10.0, 65.5), listOf(saved().node("location", "x").double, saved().node("location", "y").double))
            val moved = h.displaysAt("Bob", 10.0, 65.5).single()
            h.run("move Alice 100 64 100")
            assertEquals("Placard » Teleported to board.", say("edit board teleport"))
            // teleport returns Alice from x 100 to the hologram at x 10.
            assertEquals(10.0, h.host.player("Alice").x)

            assertEquals("Placard » Hologram board removed.", say("remove board"))
            // Removing destroys Bob's display and deletes the file, so a second remove reports an
            // unknown hologram.
            assertTrue(moved.entityId in h.destroyed("Bob"))
            assertFalse(file.exists())
            assertEquals("Placard » Unknown hologram: board", say("remove board"))
        }
    }
}
