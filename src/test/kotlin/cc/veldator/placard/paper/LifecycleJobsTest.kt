/*
 * Covers start-up and shutdown. One test checks the files start writes and a per-player sidebar,
 * one that a missing dependency stops enabling, and one that stopping saves settings to the SQLite
 * file and unregisters the API without logging problems. plain() renders optional components as
 * text, and LogProblems attaches itself to the "Placard" logger as soon as it is created, so it
 * must be created before the actions whose warnings it should catch.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.PlacardProvider
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.DriverManager
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Returns null for a null component rather than throwing.
 */
fun plain(c: Component?): String? = c?.let { PlainTextComponentSerializer.plainText().serialize(it) }

/** Collects what the plug-in logs at WARNING or above. */
class LogProblems : Handler() {
    val records = mutableListOf<LogRecord>()
    init { Logger.getLogger("Placard").addHandler(this) }
    /**
     * Compares numeric levels, so SEVERE is kept as well as WARNING.
     */
    override fun publish(record: LogRecord) { if (record.level.intValue() >= Level.WARNING.intValue()) records += record }
    override fun flush() {}
    override fun close() {}
}

class LifecycleJobsTest {
    @Test
    fun `start writes the data folder and a sidebar shows each player's own values`() {
        Host().use { h ->
            for (file in listOf("config.yml", "icons.yml", "animations.yml", "profiles/default.yml", "lang/en.yml", "motd.yml", "placard.db")) {
                assertTrue(File(h.data, file).isFile, file)
            }
            h.run("join Alice", "join Bob", "tick 3")
            val objective = h.received<WrapperPlayServerScoreboardObjective>("Alice").first()
            assertEquals("placard_sb", objective.name)
            assertEquals("PLACARD", plain(objective.displayName))
            assertEquals("placard_sb", h.received<WrapperPlayServerDisplayScoreboard>("Alice").single().scoreName)
            val lines = h.received<WrapperPlayServerUpdateScore>("Bob").map { plain(it.entityDisplayName) }
            // Each viewer's lines are filled with their own values, here Bob's name and the online
            // count of 2.
            assertTrue("Player: Bob" in lines && "Online: 2" in lines, lines.toString())
        }
    }

    @Test
    fun `without packetevents the plug-in refuses to start`() {
        Host(without = setOf("packetevents")).use { h ->
            assertFalse(h.plugin.isEnabled)
            // Enabling stops before any data file is written.
            assertFalse(File(h.data, "config.yml").exists())
        }
    }

    @Test
    fun `stop saves the players' settings and unhooks without errors`() {
        // Not in use{}: the test stops the host itself, then reads the database, and deletes the
        // folder at the end.
        val h = Host()
        val problems = LogProblems()
        // The toggle must be stored as a player setting that stopping then saves.
        h.run("op Alice", "join Alice", "tick 2", "as Alice /placard toggle sidebar")
        assertTrue(PlacardProvider.isLoaded())
        h.host.stop()
        // Stopping unregisters the API provider.
        assertNull(PlacardProvider.getOrNull())
        assertEquals(emptyList<LogRecord>(), problems.records)
        // Reads the SQLite file directly after stop, so the row must be on disk, not only in
        // memory.
        DriverManager.getConnection("jdbc:sqlite:" + File(h.data, "placard.db")).use { db ->
            db.createStatement().executeQuery("SELECT disabled_surfaces FROM player_settings").use { rs ->
                assertTrue(rs.next())
                assertEquals("sidebar", rs.getString(1))
            }
        }
        h.folder.deleteRecursively()
    }
}
