/*
 * Checks the built-in condition types against one player's own state. Alice joins world "world" at
 * x 10, y -0.5, z 20, and check parses each expression with the engine's registry and evaluates it
 * for her. assertAll reports every failing case, labelled by its expression.
 */
package cc.veldator.placard.paper

import org.junit.jupiter.api.Assertions.assertAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

class BuiltinConditionsTest {
    @Test
    fun `gamemode, y ranges, region and distance read the player's own state`() {
        Host().use { h ->
            h.run("join Alice world 10 -0.5 20", "tick 3")
            val engine = h.plugin.engine
            val alice = engine.viewers.get(h.host.player("Alice").uniqueId)!!
            fun check(vararg cases: Pair<String, Boolean>) = assertAll(cases.map { (expression, expected) ->
                Executable { assertEquals(expected, engine.conditions.parse(expression).evaluate(alice), expression) }
            })
            // A region's corners may be given in either order, and "World" matches "world"; a
            // single point is no region. (13,-0.5,24) lies exactly 5 from Alice (dx 3, dz 4), so a
            // radius of 5 holds and 4.9 does not; a negative radius never holds.
            check(
                "gamemode:survival" to true, "gamemode:creative, spectator" to false, "gamemode:" to false,
                // a plain y is the block: -0.5 lies in block -1
                "y:-1" to true, "y:0" to false, "y:-1..0" to true, "y:0..5" to false, "y:<0" to true, "y:>=0" to false,
                "altitude:-1" to true, "y:abc" to false,
                "region:World:0,-10,30..20,0,20" to true, "region:world:0,0,0..20,10,30" to false,
                "region:world_nether:0,-10,0..20,0,30" to false, "region:world:0,0,0" to false,
                "distance:world:13,-0.5,24:5" to true, "distance:world:13,-0.5,24:4.9" to false,
                "distance:world_nether:10,0,20:5" to false, "distance:world:10,0,20:-1" to false,
            )
        }
    }
}
