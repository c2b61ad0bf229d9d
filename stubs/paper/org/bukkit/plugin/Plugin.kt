/* Stand-in for Bukkit's Plugin: what bStats, the schedulers and the server ask of a plug-in. */
package org.bukkit.plugin

import org.bukkit.Server
import java.io.File
import java.util.logging.Logger

interface Plugin {
    val name: String
    val server: Server
    val dataFolder: File
    val description: PluginDescriptionFile
    val logger: Logger
    val isEnabled: Boolean
    fun onEnable()
    fun onDisable()
}
