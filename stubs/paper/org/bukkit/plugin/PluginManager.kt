/*
 * Stand-in for Bukkit's plug-in manager: enabled plug-ins by name, enabling and disabling, and
 * @EventHandler dispatch by event type and priority.
 */
package org.bukkit.plugin

import org.bukkit.Server
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level

class PluginManager(private val server: Server) {
    private val plugins = LinkedHashMap<String, Plugin>()
    private val handlers = CopyOnWriteArrayList<Handler>()

    private class Handler(val plugin: Plugin, val listener: Listener, val method: Method, val annotation: EventHandler)

    val pluginList: List<Plugin> get() = plugins.values.toList()

    fun isPluginEnabled(name: String): Boolean = plugins[name]?.isEnabled == true

    /** Adds the plug-in and enables it, as the server does at start-up. */
    fun enablePlugin(plugin: Plugin) {
        plugins[plugin.name] = plugin
        if (plugin.isEnabled) return
        (plugin as? org.bukkit.plugin.java.JavaPlugin)?.isEnabled = true
        try {
            plugin.onEnable()
        } catch (t: Throwable) {
            plugin.logger.log(Level.SEVERE, "Error occurred while enabling ${plugin.name}", t)
            disablePlugin(plugin)
        }
    }

    fun disablePlugin(plugin: Plugin) {
        if (!plugin.isEnabled) return
        (plugin as? org.bukkit.plugin.java.JavaPlugin)?.isEnabled = false
        try {
            plugin.onDisable()
        } catch (t: Throwable) {
            plugin.logger.log(Level.SEVERE, "Error occurred while disabling ${plugin.name}", t)
        }
        handlers.removeIf { it.plugin === plugin }
        server.cancelTasks(plugin)
        server.servicesManager.unregisterAll(plugin)
        server.messenger.unregisterAll(plugin)
    }

    /**
     * Unlike Bukkit, this registers for a plug-in that is not enabled without throwing, and reads
     * only public methods, skipping bad signatures silently where Bukkit logs them.
     */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.methods) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            if (method.parameterCount == 1 && Event::class.java.isAssignableFrom(method.parameterTypes[0])) {
                handlers += Handler(plugin, listener, method, annotation)
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, lowest priority first. */
    fun <T : Event> callEvent(event: T): T {
        for (handler in handlers.sortedBy { it.annotation.priority.ordinal }) {
            // Matching by isInstance lets a supertype handler also get subclass events, whereas
            // Bukkit dispatches through each event class's HandlerList.
            if (!handler.method.parameterTypes[0].isInstance(event)) continue
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                handler.plugin.logger.log(Level.SEVERE, "Could not pass ${event.javaClass.simpleName} to ${handler.plugin.name}", e.cause)
            }
        }
        return event
    }
}
