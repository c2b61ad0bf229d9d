/*
 * Checks that the belowname module turns each player's rendered number text into an integer score.
 * Four players join, each with their own <ph:value> text, and one tick runs; then ann's client
 * must hold one score for each player.
 */
package cc.veldator.placard.surface.belowname

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateScore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BelownameSurfaceTest {
    @Test
    fun `each player's rendered number becomes an integer score under their name`() = SurfaceHarness(
        """
        belowname:
          number: "<ph:value>"
          text: "HP"
        """,
        BelownameModule(),
    ).use { h ->
        val numbers = mapOf("ann" to " 42 ", "ben" to "12,5", "cid" to "-3.4", "dan" to "abc")
        val users = numbers.map { (name, number) -> h.join(name).also { h.values[it.first.uniqueId] = number }.second }
        h.tick()
        // " 42 " is trimmed to 42, "12,5" reads as 12.5 and rounds to 13, "-3.4" rounds to -3, and
        // "abc" falls back to 0.
        assertEquals(
            mapOf("ann" to 42, "ben" to 13, "cid" to -3, "dan" to 0),
            users.first().got<WrapperPlayServerUpdateScore>().associate { it.entityName to it.value },
        )
    }
}
