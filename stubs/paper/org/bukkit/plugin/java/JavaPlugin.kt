/*
 * Stand-in for Bukkit's JavaPlugin: the host loads the class named by plugin.yml, hands it the
 * server, its description and data folder through init, then enables it.
 */
package org.bukkit.plugin.java

import io.papermc.paper.plugin.configuration.PluginMeta
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager
import org.bukkit.Server
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import java.io.File
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    final override lateinit var server: Server
        private set
    final override lateinit var description: PluginDescriptionFile
        private set
    final override lateinit var dataFolder: File
        private set
    final override lateinit var logger: Logger
        private set
    final override var isEnabled = false
        internal set
    val lifecycleManager = LifecycleEventManager()

    final override val name: String get() = description.name
    val pluginMeta: PluginMeta get() = description
    protected val classLoader: ClassLoader get() = javaClass.classLoader

    fun init(server: Server, description: PluginDescriptionFile, dataFolder: File) {
        this.server = server
        this.description = description
        this.dataFolder = dataFolder
        this.logger = Logger.getLogger(description.name)
    }

    override fun onEnable() {}
    override fun onDisable() {}
}
