/*
 * Drives PlacardEngine through TestEngine, with YAML files written into a temp data folder. The
 * first test writes several bad files at once and expects one failed reload that lists every error
 * by file and key path. Until a good reload follows, profiles, icons, holograms and a joined
 * viewer's active profile must stay unchanged. The second test covers profile choice by priority
 * and condition, re-evaluation on refresh, and which overrides and surface toggles survive a quit
 * and rejoin.
 */
package cc.veldator.placard.core

import cc.veldator.placard.api.ReloadResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class PlacardEngineTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Files.writeString creates no parent folders, so both tests reload once before calling this.
     * The condition is wrapped in double quotes, so it must not contain one.
     */
    private fun profile(id: String, priority: Int, condition: String) =
        Files.writeString(dir.resolve("profiles/$id.yml"), "priority: $priority\ncondition: \"$condition\"\n")

    @Test
    fun `reload applies new files, and a broken one names file and path and changes nothing`() {
        val t = TestEngine(dir)
        assertInstanceOf(ReloadResult.Success::class.java, t.engine.reload())
        val alice = t.join("Alice")
        assertEquals("default", alice.activeProfile?.id)

        profile("vip", 10, "player:alice")
        // "[unclosed" opens a flow sequence that never closes, so the file does not parse at all
        // and its error path is the root.
        Files.writeString(dir.resolve("profiles/broken.yml"), "priority: [unclosed\n")
        // This icon type, the zero interval below and the three-digit colour are each rejected;
        // the valid versions written later use sprite, interval 2 and "#ffffff".
        Files.writeString(dir.resolve("icons.yml"), "icons:\n  gem:\n    type: gif\n")
        Files.writeString(dir.resolve("animations.yml"), "animations:\n  wave:\n    interval: 0\n    frames: [a]\n")
        Files.writeString(dir.resolve("config.yml"), "colors:\n  primary: \"#fff\"\n")
        // This hologram file is valid, but the reload still fails as a whole, so the hologram must
        // not appear.
        Files.writeString(dir.resolve("holograms/sign.yml"), "lines: [Hello]\n")
        val failure = assertInstanceOf(ReloadResult.Failure::class.java, t.engine.reload())
        // One failure collects every error, in the order config, icons, animations, profiles; the
        // valid profile and hologram files add none.
        assertEquals(
            listOf(
                "config.yml" to "colors.primary", "icons.yml" to "icons.gem.type",
                "animations.yml" to "animations.wave.interval", "profiles/broken.yml" to "<root>",
            ),
            failure.errors.map { it.file to it.path },
        )
        // A failed reload changes nothing. The valid vip profile is not loaded, the viewer keeps
        // default, the built-in coin icon remains and the sign hologram stays absent.
        assertEquals(null, t.engine.profiles.get("vip"))
        assertEquals("default", alice.activeProfile?.id)
        assertTrue(t.engine.icons.get("coin") != null)
        assertEquals(null, t.engine.holograms.get("sign"))

        Files.delete(dir.resolve("profiles/broken.yml"))
        Files.writeString(dir.resolve("icons.yml"), "icons:\n  gem:\n    type: sprite\n    sprite: \"minecraft:item/diamond\"\n")
        Files.writeString(dir.resolve("animations.yml"), "animations:\n  wave:\n    interval: 2\n    frames: [a, b]\n")
        Files.writeString(dir.resolve("config.yml"), "colors:\n  primary: \"#ffffff\"\n")
        assertInstanceOf(ReloadResult.Success::class.java, t.engine.reload())
        assertEquals("#ffffff", t.engine.mainConfig.colors.primary)
        // The new icons.yml replaces the default icon set outright, so coin is gone and only gem
        // is listed.
        assertEquals(listOf("gem"), t.engine.icons.all().map { it.alias })
        // With interval 2 and frames [a, b], tick 2 divided by 2 gives index 1, which is "b".
        assertEquals("b", t.engine.animations.get("wave")?.frameAt(2))
        assertEquals(listOf("Hello"), t.engine.holograms.get("sign")?.lines)
        // viewers are re-evaluated against the new profiles
        assertEquals("vip", alice.activeProfile?.id)
        // Deleting a hologram's file removes it on the next successful reload.
        Files.delete(dir.resolve("holograms/sign.yml"))
        assertInstanceOf(ReloadResult.Success::class.java, t.engine.reload())
        assertEquals(null, t.engine.holograms.get("sign"))
    }

    @Test
    fun `profile selection by priority, condition and kept overrides`() {
        val t = TestEngine(dir)
        t.engine.reload()
        // Carol matches both profiles, and nether's priority 20 beats vip's 10. Bob matches
        // neither and gets default at priority 0.
        profile("vip", 10, "permission:placard.vip")
        profile("nether", 20, "world:world_nether")
        t.engine.reload()
        t.permissions["Alice"] = setOf("placard.vip")
        t.permissions["Carol"] = setOf("placard.vip")
        t.worlds["Carol"] = "world_nether"
        assertEquals(
            listOf("vip", "default", "nether"),
            listOf("Alice", "Bob", "Carol").map { t.join(it).activeProfile?.id },
        )
        // a world change shows on refresh
        t.worlds["Alice"] = "world_nether"
        t.engine.refreshViewer(uuidOf("Alice"))
        assertEquals("nether", t.engine.viewers.get(uuidOf("Alice"))?.activeProfile?.id)
        // CommandJobsTest takes one rejoin; here the second one keeps what the first loaded, and
        // runtime-only choices are not kept.
        val bob = uuidOf("Bob")
        assertTrue(t.engine.setProfileOverride(bob, "vip", persist = true))
        assertTrue(t.engine.setSurfaceEnabled(bob, "sidebar", false, persist = true))
        // Without persist, the tablist toggle lives only in the session, which is why it reads as
        // enabled again after the rejoins.
        assertTrue(t.engine.setSurfaceEnabled(bob, "tablist", false))
        t.rejoin("Bob")
        val back = t.rejoin("Bob")
        assertEquals("vip", back.profileOverride)
        assertEquals(false to true, back.isSurfaceEnabled("sidebar") to back.isSurfaceEnabled("tablist"))

        // A runtime-only override applies at once, but the rejoin below drops it and the viewer's
        // conditions pick nether again.
        assertTrue(t.engine.setProfileOverride(uuidOf("Carol"), "default"))
        assertEquals("default", t.engine.viewers.get(uuidOf("Carol"))?.activeProfile?.id)
        assertEquals("nether", t.rejoin("Carol").activeProfile?.id)
        // Clearing a stored override with null and persist removes it from storage, so the next
        // rejoin falls back to condition-based choice.
        assertTrue(t.engine.setProfileOverride(bob, null, persist = true))
        assertEquals("default", t.rejoin("Bob").activeProfile?.id)
    }
}
