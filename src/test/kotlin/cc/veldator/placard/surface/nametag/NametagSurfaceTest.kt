package cc.veldator.placard.surface.nametag

import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams.NameTagVisibility
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTeams.TeamMode
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NametagSurfaceTest {
    private val profile = """
        nametag:
          mode: DISPLAY
          lines: ["<ph:name>"]
          prefix: "[P] "
          hide-when-sneaking: true
        """
    private val plain = PlainTextComponentSerializer.plainText()

    private fun User.displays() = got<WrapperPlayServerSpawnEntity>().filter { it.entityType == EntityTypes.TEXT_DISPLAY }

    @Test
    fun `display entity for new clients, team prefix for clients without display entities`() = SurfaceHarness(profile, NametagModule()).use { h ->
        val (bob, _) = h.join("bob")
        val (_, alice) = h.join("alice")
        val (_, old) = h.join("carl", "1.8")
        h.spawn(alice, bob)
        h.spawn(old, bob)
        h.tick()

        val display = alice.displays().single()
        val ride = alice.got<WrapperPlayServerSetPassengers>().single()
        assertEquals(bob.entityId to listOf(display.entityId), ride.entityId to ride.passengers.toList())
        val hide = alice.got<WrapperPlayServerTeams>().single()
        assertEquals(listOf("bob"), hide.players.toList())
        assertEquals(NameTagVisibility.NEVER, hide.teamInfo!!.tagVisibility)

        assertEquals(emptyList<Any>(), old.displays())
        val team = old.got<WrapperPlayServerTeams>().single()
        assertEquals(TeamMode.CREATE to listOf("bob"), team.teamMode to team.players.toList())
        assertEquals("[P] ", plain.serialize(team.teamInfo!!.prefix))
    }

    @Test
    fun `sneaking or invisible target loses its display`() = SurfaceHarness(profile, NametagModule()).use { h ->
        val (bob, _) = h.join("bob")
        val (_, alice) = h.join("alice")
        h.spawn(alice, bob)
        h.tick()
        val first = alice.displays().single().entityId

        bob.isSneaking = true
        h.tick()
        assertEquals(listOf(first), alice.got<WrapperPlayServerDestroyEntities>().single().entityIds.toList())

        bob.isSneaking = false
        h.tick()
        val second = alice.displays().last().entityId

        bob.isInvisible = true
        h.tick()
        assertEquals(listOf(second), alice.got<WrapperPlayServerDestroyEntities>().last().entityIds.toList())
    }
}
