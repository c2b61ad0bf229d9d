/*
 * Stand-in for Paper's lifecycle events: a plug-in registers handlers per event type, and the
 * server fires them (COMMANDS once plug-ins are enabled).
 */
package io.papermc.paper.plugin.lifecycle.event

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType
import java.util.concurrent.CopyOnWriteArrayList

fun interface LifecycleEventHandler<E> {
    fun run(event: E)
}

interface ReloadableRegistrarEvent<R> {
    fun registrar(): R
}

class LifecycleEventManager {
    private val handlers = CopyOnWriteArrayList<Pair<LifecycleEventType<*>, LifecycleEventHandler<*>>>()

    fun <E> registerEventHandler(type: LifecycleEventType<E>, handler: LifecycleEventHandler<E>) {
        handlers += type to handler
    }

    @Suppress("UNCHECKED_CAST")
    fun <E> fire(type: LifecycleEventType<E>, event: E) {
        handlers.filter { it.first === type }.forEach { (it.second as LifecycleEventHandler<E>).run(event) }
    }
}
