package cc.veldator.placard.core.config

import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.logging.Level
import java.util.logging.Logger

import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.ConfigurationNode
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader

/**
 * Syncs a plugin-bundled default YAML to a file in the data folder, preserving
 * manual edits.
 *
 * The strategy is a three-state diff against a SHA-256 recorded in a sidecar
 * `.config-hashes` file:
 *  * **File does not exist** -> write the default and record its hash.
 *  * **On-disk hash == default hash** -> nothing to do (already current).
 *  * **On-disk hash == recorded hash** (never touched by the user) -> overwrite
 *    with the new default and record the new hash.
 *  * **On-disk hash != recorded hash** (user edited it) -> merge missing keys
 *    from the default in with [ConfigurationNode.from]; existing user values are
 *    never overwritten. The version field is also bumped so migrations can keep
 *    running on already-edited files.
 */
class ConfigUpdater(
    private val dataDir: Path,
    private val logger: Logger = Logger.getLogger("Placard")
) {

    private val hashFile = dataDir.resolve(".config-hashes")

    /**
     * Sync the file at [path] using [defaultContent] as the packaged default. [key] identifies
     * the file in the hash map; [versionKey]/[targetVersion] refer to the version field.
     */
    fun sync(
        path: Path,
        key: String,
        defaultContent: String,
        versionKey: String,
        targetVersion: Int
    ): SyncOutcome {
        // CRLF is folded to LF before hashing so a line-ending change alone never counts as a user
        // edit.
        val normalizedDefault = defaultContent.normalize()
        val defaultHash = sha256(normalizedDefault)
        val hashes = loadHashes()

        if (!Files.exists(path)) {
            // Missing file -> write the default and record its hash.
            path.parent?.let { Files.createDirectories(it) }
            // The normalized text is written, so the file hashes to exactly the recorded value.
            Files.writeString(path, normalizedDefault)
            hashes[key] = defaultHash
            saveHashes(hashes)
            return SyncOutcome.CREATED
        }

        // An unreadable file is left alone and its hash record untouched.
        val currentContent = runCatching { Files.readString(path).normalize() }
            .getOrNull() ?: return SyncOutcome.SKIPPED_INVALID
        val currentHash = sha256(currentContent)
        val recordedHash = hashes[key]

        // 1. Already on the latest default -> just refresh the hash record.
        if (currentHash == defaultHash) {
            if (recordedHash != defaultHash) {
                hashes[key] = defaultHash
                saveHashes(hashes)
            }
            return SyncOutcome.UNCHANGED
        }

        // 2. File untouched by user -> write the fresh default (no manual state to lose).
        if (recordedHash != null && currentHash == recordedHash) {
            Files.writeString(path, normalizedDefault)
            hashes[key] = defaultHash
            saveHashes(hashes)
            return SyncOutcome.REPLACED_DEFAULT
        }

        // 3. User has edited the file (or hashes were lost) -> merge missing keys in.
        val loader = YamlConfigurationLoader.builder()
            .path(path)
            .nodeStyle(NodeStyle.BLOCK)
            .build()
        val existing: CommentedConfigurationNode = runCatching { loader.load() }.getOrNull()
            ?: return SyncOutcome.SKIPPED_INVALID
        val defaults: CommentedConfigurationNode = runCatching {
            YamlConfigurationLoader.builder()
                .source { StringReader(normalizedDefault).buffered() }
                .build()
                .load()
        }.getOrNull() ?: return SyncOutcome.SKIPPED_INVALID

        // The version key is excluded so the default's version is not copied; it is handled below.
        var changed = mergeMissing(existing, defaults, skipKey = versionKey)

        val versionNode = existing.node(versionKey)
        val existingVersion = versionNode.getInt(0)
        // Set the version when it is missing or older than the target.
        if (versionNode.virtual() || (existingVersion in 1 until targetVersion)) {
            versionNode.set(targetVersion)
            changed = true
        }

        // Without changes the file is not re-saved, keeping the user's layout.
        if (!changed) return SyncOutcome.UNCHANGED
        // The hash is not re-recorded after a merge, so later runs keep taking this path and
        // return UNCHANGED once nothing is missing.
        runCatching { loader.save(existing) }.onFailure {
            logger.log(Level.WARNING, "Failed to save merged config ${path.fileName}", it)
        }
        return SyncOutcome.MERGED_MISSING
    }

    /**
     * Recursively copies missing keys from [defaults] into [target] without touching existing
     * values. [skipKey], when set, is ignored at the top level only (used for the version field).
     * Returns whether anything was added.
     */
    private fun mergeMissing(
        target: ConfigurationNode,
        defaults: ConfigurationNode,
        skipKey: String?
    ): Boolean {
        if (!defaults.isMap) return false
        var added = false
        defaults.childrenMap().forEach { (k, defaultChild) ->
            val keyStr = k.toString()
            if (skipKey != null && keyStr == skipKey) return@forEach
            val targetChild = target.node(k)
            when {
                targetChild.virtual() -> {
                    // Whole node missing -> copy the default (scalar, list, or map).
                    targetChild.from(defaultChild)
                    added = true
                }
                // When only one side is a map, the user's value is kept.
                targetChild.isMap && defaultChild.isMap -> {
                    // Both sides are maps -> recurse to fill in missing leaves only.
                    if (mergeMissing(targetChild, defaultChild, skipKey = null)) added = true
                }
                // Existing scalar/list value is left untouched.
            }
        }
        return added
    }

    private fun loadHashes(): MutableMap<String, String> {
        val out = mutableMapOf<String, String>()
        if (!Files.exists(hashFile)) return out
        runCatching {
            Files.readAllLines(hashFile).forEach { line ->
                val idx = line.indexOf('=')
                // Lines without '=' or starting with it are ignored; the value runs past the first
                // '=' so it may contain more.
                if (idx > 0) out[line.substring(0, idx)] = line.substring(idx + 1)
            }
        }.onFailure { logger.log(Level.WARNING, "Failed to read config hashes", it) }
        return out
    }

    private fun saveHashes(hashes: Map<String, String>) {
        runCatching {
            Files.createDirectories(dataDir)
            val content = hashes.entries.joinToString("\n") { "${it.key}=${it.value}" } + "\n"
            Files.writeString(hashFile, content)
        }.onFailure { logger.log(Level.WARNING, "Failed to write config hashes", it) }
    }

    private fun String.normalize(): String = replace("\r\n", "\n")

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // toInt sign-extends, but masking each nibble with 0xF still yields the right digit:
            // byte -1 gives "ff", 32 bytes give 64 characters.
            val v = b.toInt()
            sb.append(HEX[(v ushr 4) and 0xF])
            sb.append(HEX[v and 0xF])
        }
        return sb.toString()
    }

    private companion object {
        const val HEX = "0123456789abcdef"
    }
}
