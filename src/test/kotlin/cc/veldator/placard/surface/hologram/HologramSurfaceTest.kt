/*
 * Drives the hologram module through one client's packets. Each test registers an API hologram
 * named spawn at 0, 64, 0, with one line and a 16-block view distance. One test walks the player
 * along z to watch it spawn and despawn; the other sends interact packets at its hitbox and counts
 * how often the action runs.
 */
package cc.veldator.placard.surface.hologram

import cc.veldator.placard.api.action.Action
import cc.veldator.placard.api.action.ActionContext
import cc.veldator.placard.api.hologram.HologramDefinition
import cc.veldator.placard.api.hologram.HologramLocation
import cc.veldator.placard.api.hologram.HologramSource
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.surface.SurfaceHarness
import cc.veldator.placard.surface.got
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.player.InteractionHand
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity.InteractAction
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import org.bukkit.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HologramSurfaceTest {
    /**
     * Shared fixture: the click test passes "[count]", which names the action it registers with id
     * count.
     */
    private fun SurfaceHarness.hologram(clickActions: List<String> = emptyList()) = engine.holograms.register(
        HologramDefinition(
            "spawn", HologramSource.API, HologramLocation("world", 0.0, 64.0, 0.0), listOf("Hello"),
            viewDistance = 16.0, clickActions = clickActions,
        ),
    )

    @Test
    fun `spawns within view distance and despawns past it plus four blocks`() = SurfaceHarness("id: default", HologramModule()).use { h ->
        h.hologram()
        // 17 blocks out is just past the 16-block view distance, so the first tick must send
        // nothing.
        val (player, user) = h.join("alice", z = 17.0)
        h.tick()
        assertEquals(emptyList<Any>(), user.received)

        // At 15 blocks the player is inside range, and exactly one text display spawns.
        player.location = Location(h.server.world("world"), 0.0, 64.0, 15.0)
        h.tick()
        val display = user.got<WrapperPlayServerSpawnEntity>().single()
        assertEquals(EntityTypes.TEXT_DISPLAY, display.entityType)
        // The view range travels in the metadata as a share of 64 blocks.
        val range = user.got<WrapperPlayServerEntityMetadata>().single().entityMetadata.single { it.index == 17 }
        // A 16-block view distance over 64 gives the expected 0.25.
        assertEquals(0.25f, range.value)

        // 19.5 is past 16 but still within the four extra blocks, below 20, so the display must
        // not be destroyed yet.
        player.location = Location(h.server.world("world"), 0.0, 64.0, 19.5)
        h.tick()
        assertEquals(emptyList<Any>(), user.got<WrapperPlayServerDestroyEntities>())

        // 21 is past 16 + 4 = 20, so the entity id spawned earlier must now be destroyed.
        player.location = Location(h.server.world("world"), 0.0, 64.0, 21.0)
        h.tick()
        assertEquals(listOf(display.entityId), user.got<WrapperPlayServerDestroyEntities>().single().entityIds.toList())
    }

    @Test
    fun `a click runs the hologram's actions once per cooldown`() = SurfaceHarness("id: default", HologramModule()).use { h ->
        var clicks = 0
        h.engine.actions.register(object : Action {
            override val id = "count"
            override fun execute(viewer: ViewerSession, context: ActionContext) { clicks++ }
        })
        h.hologram(listOf("[count]"))
        val (_, user) = h.join("alice")
        h.tick()
        // Clicks target the spawned INTERACTION entity, not the text display.
        val hitbox = user.got<WrapperPlayServerSpawnEntity>().single { it.entityType == EntityTypes.INTERACTION }
        val click = { h.api.eventManager.clientSend(user, WrapperPlayClientInteractEntity(hitbox.entityId, InteractAction.INTERACT, InteractionHand.MAIN_HAND)) }

        // The second click falls inside the cooldown and is dropped. The 300 ms sleep assumes the
        // cooldown is shorter than that, so the third click counts.
        click()
        click()
        assertEquals(1, clicks)
        Thread.sleep(300)
        click()
        assertEquals(2, clicks)
    }
}
