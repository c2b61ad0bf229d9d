/*
 * Keeps actions in a concurrent map keyed by the lowercased action ID, and every operation
 * lowercases its argument before touching the map.
 */
package cc.veldator.placard.core.action

import cc.veldator.placard.api.action.Action
import cc.veldator.placard.api.action.ActionRegistry
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe implementation of [ActionRegistry].
 *
 * Keys are stored in lowercase for case-insensitive lookup. Re-registration
 * overwrites the previous handler.
 */
public class ActionRegistryImpl : ActionRegistry {

    private val actions = ConcurrentHashMap<String, Action>()

    override fun register(action: Action) {
        val lookup = action.id.lowercase()
        actions[lookup] = action
    }

    override fun unregister(id: String): Boolean {
        val lookup = id.lowercase()
        // True only when an action was actually present and removed.
        return actions.remove(lookup) != null
    }

    override fun get(id: String): Action? {
        val lookup = id.lowercase()
        return actions[lookup]
    }

    /**
     * Returns a snapshot list, so later registrations leave an already returned collection
     * unchanged.
     */
    override fun all(): Collection<Action> = actions.values.toList()
}
