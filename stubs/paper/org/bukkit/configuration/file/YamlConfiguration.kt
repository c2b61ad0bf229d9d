/*
 * Stand-in for Bukkit's YamlConfiguration over SnakeYAML: dotted paths into nested maps, defaults
 * that options().copyDefaults(true) writes out on save, and an optional header.
 */
package org.bukkit.configuration.file

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class YamlConfigurationOptions {
    var copyDefaults = false
        private set
    var header: String? = null
        private set

    fun copyDefaults(value: Boolean): YamlConfigurationOptions = apply { copyDefaults = value }
    fun header(value: String?): YamlConfigurationOptions = apply { header = value }
}

class YamlConfiguration {
    private val root = LinkedHashMap<String, Any?>()
    private val defaults = LinkedHashMap<String, Any?>()
    private val options = YamlConfigurationOptions()

    fun options(): YamlConfigurationOptions = options

    /**
     * Ignores defaults, unlike Bukkit, whose get falls back to the default value.
     */
    fun get(path: String): Any? {
        var node: Any? = root
        for (key in path.split('.')) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    fun isSet(path: String): Boolean = get(path) != null

    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var node: MutableMap<String, Any?> = root
        // Gives up silently when a path part holds a non-map value, where Bukkit replaces it with
        // a new section.
        for (key in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(key) { LinkedHashMap<String, Any?>() } as? MutableMap<String, Any?> ?: return
        }
        // A null value is stored under the key, where Bukkit removes the key.
        node[keys.last()] = value
    }

    fun addDefault(path: String, value: Any?) { defaults[path] = value }

    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def

    fun getString(path: String): String? = (get(path) ?: defaults[path])?.toString()

    fun save(file: File) {
        if (options.copyDefaults) defaults.forEach { (path, value) -> if (!isSet(path)) set(path, value) }
        val yaml = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root)
        val header = options.header?.lines()?.joinToString("") { "# $it\n" }.orEmpty()
        file.parentFile?.mkdirs()
        file.writeText(header + yaml)
    }

    companion object {
        @JvmStatic fun loadConfiguration(file: File): YamlConfiguration = YamlConfiguration().apply {
            if (file.isFile) {
                @Suppress("UNCHECKED_CAST")
                (Yaml().load<Any?>(file.readText()) as? Map<String, Any?>)?.let { root.putAll(it) }
            }
        }
    }
}
