/*
 * Checks that a first start writes the default files and how user edits merge with newer defaults.
 * The first test reloads a fresh engine and confirms the written defaults read back equal to the
 * built-in ones. It then writes a partial schema-2 config.yml and a language file, reloads, and
 * checks both the parsed MainConfig and the file on disk after missing keys return. The second
 * test drives ConfigUpdater.sync directly through each of its outcomes.
 */
package cc.veldator.placard.core.config

import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.core.TestEngine
import cc.veldator.placard.core.text.FrameAnimation
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import java.nio.file.Files
import java.nio.file.Path

class ConfigTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Reads a file as a raw Configurate node, so assertions see what is on disk rather than engine
     * state.
     */
    private fun yaml(path: Path) = YamlConfigurationLoader.builder().path(path).build().load()

    @Test
    fun `first start writes the defaults, and a user's config edits survive while missing keys return`() {
        val engine = TestEngine(dir).engine
        assertInstanceOf(ReloadResult.Success::class.java, engine.reload())
        assertTrue(Files.isDirectory(dir.resolve("holograms")))
        // the written defaults read back as the built-in defaults
        assertEquals(MainConfig(), engine.mainConfig)
        assertEquals(0, engine.profiles.get("default")?.priority)
        assertEquals(
            IconDefinition.Sprite("coin", "minecraft:items", "minecraft:item/gold_nugget", "<gold>[C]</gold>"),
            engine.icons.get("coin"),
        )
        assertInstanceOf(IconDefinition.Head::class.java, engine.icons.get("self_head"))
        assertEquals(FrameAnimation("sparkle", 10, listOf("<gold>*</gold>", "<yellow>+</yellow>")), engine.animations.get("sparkle"))

        // These keys map to MainConfig fields by other names: legacy-ampersand to
        // legacyAmpersandSupport, and update-intervals entries to surfaceIntervalsTicks.
        Files.writeString(
            dir.resolve("config.yml"),
            "schema-version: 2\ndebug: true\nlegacy-ampersand: false\nupdate-intervals:\n  hologram: 5\ndisabled-modules: [bossbar]\n",
        )
        Files.writeString(dir.resolve("lang/en.yml"), "config-version: 2\nreload:\n  success: \"Reloaded in <duration>ms\"\n")
        assertInstanceOf(ReloadResult.Success::class.java, engine.reload())
        // lang/<language>.yml wins, flattened to dotted keys without its version
        assertEquals("Reloaded in <duration>ms" to false, engine.messages["reload.success"] to ("config-version" in engine.messages))
        assertEquals(false, engine.templates.legacyAmpersandSupport)
        // Only the written keys differ from the built-in defaults; the hologram interval of 5 is
        // laid over the default interval map.
        assertEquals(
            MainConfig(
                debug = true,
                legacyAmpersandSupport = false,
                disabledModules = setOf("bossbar"),
                surfaceIntervalsTicks = MainConfig().surfaceIntervalsTicks + ("hologram" to 5),
            ),
            engine.mainConfig,
        )
        // After the reload the file on disk carries schema version 3. The absent colors.primary
        // and sidebar interval are back with default values, and the user's hologram interval of 5
        // is kept.
        val merged = yaml(dir.resolve("config.yml"))
        assertEquals(3, merged.node("schema-version").int)
        assertEquals("#8fa8ff", merged.node("colors", "primary").string)
        assertEquals(5, merged.node("update-intervals", "hologram").int)
        assertEquals(1, merged.node("update-intervals", "sidebar").int)
    }

    @Test
    fun `updater replaces an untouched default and merges into an edited one`() {
        val updater = ConfigUpdater(dir)
        val file = dir.resolve("sub/c.yml")
        // The arguments are the target file, the bundled resource name, the default content, the
        // key holding the version and the version number.
        fun sync(content: String, version: Int) = updater.sync(file, "c.yml", content, "version", version)

        val v1 = "version: 1\na: 1\nnested:\n  x: 1\n"
        assertEquals(SyncOutcome.CREATED, sync(v1, 1))
        // The same content with CRLF line endings still counts as unchanged, so line endings do
        // not make a file look edited.
        assertEquals(SyncOutcome.UNCHANGED, sync(v1.replace("\n", "\r\n"), 1))
        val v2 = "version: 2\na: 2\nnested:\n  x: 2\n"
        // The file still equals the old default, so the newer default overwrites it whole.
        assertEquals(SyncOutcome.REPLACED_DEFAULT, sync(v2, 2))
        assertEquals(v2, Files.readString(file))

        // This simulates a user edit at version 2: a changed value, a nested map in flow style and
        // an extra key of the user's own.
        Files.writeString(file, "version: 2\na: 5\nnested: {x: 9}\nmine: true\n")
        val v3 = "version: 3\na: 3\nnested:\n  x: 3\n  y: 3\nb: [1, 2]\n"
        assertEquals(SyncOutcome.MERGED_MISSING, sync(v3, 3))
        val root = yaml(file)
        // The version is raised to 3 and the user's a=5, nested x=9 and extra key are kept. Only
        // the absent nested.y and the list b are added from the new default.
        assertEquals(listOf(3, 5, 9, 3, true), listOf(
            root.node("version").int, root.node("a").int, root.node("nested", "x").int, root.node("nested", "y").int,
            root.node("mine").boolean,
        ))
        assertEquals(listOf(1, 2), root.node("b").getList(Int::class.javaObjectType))
        // an edited file stays the user's: nothing left to merge, and no later default replaces it
        assertEquals(SyncOutcome.UNCHANGED, sync(v3, 3))
        // The second sync changes nothing, so the user's value 5 is still on disk.
        assertEquals(5, yaml(file).node("a").int)
    }
}
