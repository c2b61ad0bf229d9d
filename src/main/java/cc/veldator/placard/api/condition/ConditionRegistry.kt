/*
 * Keeps condition factories by id rather than built instances, so each create call builds a fresh
 * Condition from its argument string.
 */
package cc.veldator.placard.api.condition

/**
 * Registry for conditions. Conditions live as named factories that
 * build a condition instance from its args.
 */
interface ConditionRegistry {
    /**
     * The factory's return type is nullable, so it may return null for args it cannot build from.
     */
    fun register(id: String, factory: (args: String) -> Condition?)
    fun unregister(id: String): Boolean

    /** Creates the condition registered under id with the given args; null if absent. */
    fun create(id: String, args: String): Condition?

    /**
     * Parses a boolean expression into a [Condition].
     */
    fun parse(expression: String): Condition
}
