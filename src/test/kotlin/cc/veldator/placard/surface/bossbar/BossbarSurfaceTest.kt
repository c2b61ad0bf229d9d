/*
 * Checks how the bossbar module reads progress text. One player joins a profile with two bars and
 * one tick runs; then the plain title of each received bar packet is matched with its health
 * value.
 */
package cc.veldator.placard.surface.bossbar

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBossBar
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BossbarSurfaceTest {
    @Test
    fun `progress takes a decimal comma, and above 1 reads as a percentage`() = SurfaceHarness(
        """
        bossbar:
          bars:
            half:
              text: "Half"
              progress: "0,5"
            percent:
              text: "Percent"
              progress: "75"
        """,
        BossbarModule(),
    ).use { h ->
        val (_, user) = h.join("alice")
        h.tick()
        // "0,5" is read with its comma as 0.5. "75" is above 1, so it is taken as 75 percent,
        // which gives 0.75.
        assertEquals(
            mapOf("Half" to 0.5f, "Percent" to 0.75f),
            user.got<WrapperPlayServerBossBar>().associate { PlainTextComponentSerializer.plainText().serialize(it.title!!) to it.health },
        )
    }
}
