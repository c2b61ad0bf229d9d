/* Stand-in for Bukkit's services manager: one provider per service class, highest priority wins. */
package org.bukkit.plugin

import java.util.concurrent.CopyOnWriteArrayList

enum class ServicePriority { Lowest, Low, Normal, High, Highest }

class ServicesManager {
    private class Registration(val service: Class<*>, val provider: Any, val plugin: Plugin, val priority: ServicePriority)

    private val registrations = CopyOnWriteArrayList<Registration>()

    /**
     * Fires no ServiceRegisterEvent, unlike Bukkit.
     */
    fun <T : Any> register(service: Class<T>, provider: T, plugin: Plugin, priority: ServicePriority) {
        registrations += Registration(service, provider, plugin, priority)
    }

    /**
     * Fires no ServiceUnregisterEvent either.
     */
    fun unregisterAll(plugin: Plugin) {
        registrations.removeIf { it.plugin === plugin }
    }

    fun <T : Any> load(service: Class<T>): T? =
        registrations.filter { it.service == service }.maxByOrNull { it.priority.ordinal }?.let { service.cast(it.provider) }
}
