/*
 * Checks the server-list response built from motd.yml, and maintenance mode. motdHost writes the
 * YAML plus two blank PNG icons before start, and each test reads what host.ping() returns. Other
 * checks cover weighted random entry choice and the maintenance command, which changes the ping
 * and also saves the flag to motd.yml.
 */
package cc.veldator.placard.paper

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Jobs 16 and 17: the server-list MOTD from motd.yml, and maintenance mode. */
class MotdJobsTest {
    private fun plain(c: Component) = PlainTextComponentSerializer.plainText().serialize(c)

    /**
     * logo.png is 64x64 and small.png is 32x32, so one icon passes the size check and the other
     * fails it.
     */
    private fun motdHost(yaml: String) = Host { folder ->
        val data = File(folder, "plugins/Placard").apply { File(this, "motd-icons").mkdirs() }
        File(data, "motd.yml").writeText(yaml.trimIndent())
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", File(data, "motd-icons/logo.png"))
        ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", File(data, "motd-icons/small.png"))
    }

    @Test
    fun `a ping shows the entry MOTD, counts, hover lines, version text and icon`() {
        motdHost("""
            enabled: true
            fake-players-add: 3
            max-players: 100
            icon: logo.png
            hover: ["<gray>Online: <ph:online>/<ph:max_players>"]
            version: {enabled: true, text: "<red>Only 1.21"}
            entries:
              - line1: "<gold>Welcome"
                line2: "%online% online"
        """).use { h ->
            h.run("join Alice")
            val ping = h.host.ping()
            // One real player plus fake-players-add 3 gives 4.
            assertEquals("Welcome\n4 online", plain(ping.motd()))
            assertEquals(4 to 100, ping.numPlayers to ping.maxPlayers)
            // Hover lines arrive as player-sample names in legacy § colour codes: <gray> becomes
            // §7.
            assertEquals(listOf("§7Online: 4/100"), ping.listedPlayers.map { it.name })
            // <red> becomes §c in the version text.
            assertEquals("§cOnly 1.21", ping.version)
            assertNotNull(ping.serverIcon)
        }
        // An icon that is not 64x64 is skipped, so the server's own icon stays.
        motdHost("enabled: true\nicon: small.png").use { h -> assertNull(h.host.ping().serverIcon) }
    }

    @Test
    fun `entries are picked by weight, a weight below 1 counting as 1`() {
        motdHost("""
            enabled: true
            entries:
              - {weight: 3, line1: "heavy"}
              - {weight: -2, line1: "light"}
        """).use { h ->
            val counts = List(400) { plain(h.host.ping().motd()) }.groupingBy { it }.eachCount()
            assertEquals(setOf("heavy", "light"), counts.keys)
            assertTrue(counts.getValue("heavy") in 240..360, counts.toString())
        }
    }

    @Test
    fun `maintenance command saves motd yml and the ping shows the maintenance MOTD`() {
        motdHost("""
            enabled: true
            entries: [{line1: "Normal"}]
            maintenance-motd: {line1: "Closed", line2: "", version-text: "Maintenance", hover: ["Back soon"]}
        """).use { h ->
            val saved = { h.run("tick"); File(h.data, "motd.yml").readText().contains("maintenance: true") }
            h.run("/placard maintenance on")
            assertTrue(h.console.last().endsWith("Maintenance mode is now on."), h.console.toString())
            assertTrue(saved())
            val ping = h.host.ping()
            assertEquals("Closed", plain(ping.motd()))
            // In maintenance the version text is replaced and the protocol is -1.
            assertEquals("Maintenance" to -1, ping.version to ping.protocolVersion)
            assertEquals(listOf("Back soon"), ping.listedPlayers.map { it.name })

            h.run("/placard maintenance toggle")
            assertTrue(h.console.last().endsWith("now off."))
            assertFalse(saved())
            assertEquals("Normal", plain(h.host.ping().motd()))
            // With no argument the command toggles, turning maintenance back on.
            h.run("/placard maintenance")
            assertTrue(saved())
            h.run("/placard maintenance off")
            assertEquals("Normal", plain(h.host.ping().motd()))
        }
    }
}
