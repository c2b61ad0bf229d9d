/* Stand-ins for Bukkit's event base types: events, listeners, handler annotation and priorities. */
package org.bukkit.event

abstract class Event

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL)
