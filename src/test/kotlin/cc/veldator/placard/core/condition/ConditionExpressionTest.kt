/*
 * Parses condition expressions through a ConditionRegistryImpl backed by fixed placeholder
 * strings. The permission check grants only "placard.vip" and only to Alice, and the world lookup
 * gives Alice "World_Nether" and any other viewer none. check wraps every case in assertAll, so
 * one run reports all failing expressions with the viewer's name. The first test covers boolean
 * logic, precedence, malformed input and built-in atoms; the second covers placeholder
 * comparisons, text operators and quoting.
 */
package cc.veldator.placard.core.condition

import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.LEGACY
import cc.veldator.placard.core.MODERN
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import cc.veldator.placard.core.put
import cc.veldator.placard.core.uuidOf
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import org.junit.jupiter.api.Assertions.assertAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

class ConditionExpressionTest {
    private val values = mapOf(
        "coins" to "150", "limit" to "100", "rank" to "Gold", "flag" to "FALSE", "zero" to "0",
        "motto" to "rock and roll",
    )
    private val placeholders = PlaceholderRegistryImpl().apply {
        // Each key gets a provider that answers its map value; a name outside the map, such as
        // %nope%, has no provider.
        values.keys.forEach { key -> put(key) { values[key] } }
    }
    private val conditions = ConditionRegistryImpl(
        placeholders,
        { viewer, permission -> viewer.name == "Alice" && permission == "placard.vip" },
        { viewer -> if (viewer.name == "Alice") "World_Nether" else null },
    )
    private val alice = ViewerSessionImpl(uuidOf("Alice"), "Alice", MODERN)
    private val bob = ViewerSessionImpl(uuidOf("Bob"), "Bob", LEGACY)

    private fun check(viewer: ViewerSession, vararg cases: Pair<String, Boolean>) = assertAll(
        cases.map { (expression, expected) ->
            Executable { assertEquals(expected, conditions.parse(expression).evaluate(viewer), "'$expression' for ${viewer.name}") }
        },
    )

    @Test
    fun `logic, blank and unknown ids, built-in atoms`() {
        // Surfaces read as enabled unless turned off, so this one call makes "surface:sidebar"
        // false while "surface:tablist" stays true.
        alice.setSurfaceEnabled("sidebar", false)
        // Blank input is true, unknown atoms and a dangling "and" are false, and "not" turns an
        // unknown atom true. World matching ignores case and accepts a trailing *, so
        // "World_Nether" passes "world:world_*" but not "world:world".
        check(
            alice,
            "" to true, "   " to true, "true" to true, "FALSE" to false,
            "true and false" to false, "true && true" to true, "false or true" to true, "false || false" to false,
            "not false" to true, "!true" to false, "not not true" to true, "NOT false AND true" to true,
            // and binds tighter than or; parentheses regroup; a missing ')' is tolerated
            "true or false and false" to true, "(true or false) and false" to false, "(false or true" to true,
            "nosuch" to false, "nosuch:arg" to false, "not nosuch" to true, "true and" to false,
            "permission:placard.vip and world:world_*" to true, "world:world_nether" to true, "world:world" to false,
            "any_permission:a, placard.vip" to true, "all_permissions:a, placard.vip" to false,
            "player:bob, ALICE" to true, "uuid:${uuidOf("Alice")}" to true,
            "protocol:>=767" to true, "protocol:760..770" to false, "client:display" to true,
            "surface:sidebar" to false, "surface:tablist" to true,
        )
        // Bob has no world, so even "world:*" fails. His LEGACY capabilities give protocol 340 and
        // fail "client:display".
        check(bob, "world:*" to false, "not permission:placard.vip" to true, "client:display" to false, "protocol:340" to true)
    }

    @Test
    fun `placeholder operators`() {
        // Numeric text compares as a number, so "150" equals "150.0" and two placeholders compare
        // with each other. An invalid pattern after "regex" evaluates to false rather than failing
        // the parse. "%zero%" is true because "0" is set, non-empty and not "false". An unset
        // placeholder compares equal to an empty quoted string.
        check(
            alice,
            "%coins% > 100" to true, "%coins% >= 150" to true, "%coins% < 100" to false, "%coins% == 150.0" to true,
            "%coins% != 150" to false, "%coins% > %limit%" to true, "%limit% >= %coins%" to false,
            "placeholder:%coins% <= 150" to true,
            // text compares ignore case; ordering of text is always false
            "%rank% == gold" to true, "%rank% != GOLD" to false, "%rank% > a" to false,
            "%rank% contains OL" to true, "%rank% ~= x" to false, "%rank% startswith go" to true, "%rank% endswith LD" to true,
            "%rank% in silver, gold" to true, "%rank% in silver" to false,
            "%coins% between 100..200" to true, "%coins% between 300,200" to false,
            "%rank% matches ^G.l" to true, "%rank% regex [" to false,
            // without an operator: set, non-empty and not "false"
            "%rank%" to true, "%zero%" to true, "%flag%" to false, "%nope%" to false, "%nope% == ''" to true,
            // quotes hide operators and keywords
            "%motto% == 'rock and roll'" to true, "%motto% == \"rock and roll\" and %coins% > 100" to true,
            "%coins% > 100 and %rank% == silver" to false, "%coins% < 100 or not %flag%" to true,
        )
    }
}
