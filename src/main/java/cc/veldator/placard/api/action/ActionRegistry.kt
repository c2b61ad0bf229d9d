/*
 * Stores Action objects by id; PlacardDsl.action registers wrapped lambdas here.
 */
package cc.veldator.placard.api.action

/** Registry for [Action]s. */
interface ActionRegistry {
    fun register(action: Action)
    fun unregister(id: String): Boolean
    fun get(id: String): Action?
    fun all(): Collection<Action>
}
