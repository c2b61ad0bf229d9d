package cc.veldator.placard.paper

import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerScoreboardObjective
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class LifecycleJobsTest {
    private fun plain(c: net.kyori.adventure.text.Component?) = c?.let { PlainTextComponentSerializer.plainText().serialize(it) }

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
            assertTrue("Player: Bob" in lines && "Online: 2" in lines, lines.toString())
        }
    }

    @Test
    fun `without packetevents the plug-in refuses to start`() {
        Host(without = setOf("packetevents")).use { h ->
            assertFalse(h.plugin.isEnabled)
            assertFalse(File(h.data, "config.yml").exists())
        }
    }
}
