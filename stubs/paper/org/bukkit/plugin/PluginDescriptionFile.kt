/* Stand-in for Bukkit's plugin.yml reader (and Paper's PluginMeta): the fields the host needs. */
package org.bukkit.plugin

import io.papermc.paper.plugin.configuration.PluginMeta
import org.yaml.snakeyaml.Yaml
import java.io.InputStream

class PluginDescriptionFile(
    override val name: String,
    override val version: String,
    val main: String,
) : PluginMeta {
    companion object {
        @JvmStatic fun load(stream: InputStream): PluginDescriptionFile {
            val map = Yaml().load<Map<String, Any?>>(stream)
            // A missing key becomes the text "null" here, where Bukkit throws
            // InvalidDescriptionException.
            return PluginDescriptionFile(
                map["name"].toString(),
                map["version"].toString(),
                map["main"].toString(),
            )
        }
    }
}
