/* Stand-in for Paper's PluginMeta: the plug-in's name and version from plugin.yml. */
package io.papermc.paper.plugin.configuration

interface PluginMeta {
    val name: String
    val version: String
}
