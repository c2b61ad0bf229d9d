/*
 * Declares lookup, listing, registration and Boolean-returning removal of icon definitions keyed
 * by alias string.
 */
package cc.veldator.placard.api.text

/**
 * Registry of icon definitions keyed by alias.
 */
public interface IconRegistry {

    public operator fun get(alias: String): IconDefinition?

    public fun all(): Collection<IconDefinition>

    public fun register(icon: IconDefinition)

    public fun unregister(alias: String): Boolean
}
