/*
 * Declares lookup, listing, registration and Boolean-returning removal of animations keyed by ID.
 */
package cc.veldator.placard.api.text

/**
 * Registry of animations keyed by ID.
 */
public interface AnimationRegistry {

    public fun get(id: String): Animation?

    public fun all(): Collection<Animation>

    public fun register(animation: Animation)

    public fun unregister(id: String): Boolean
}
