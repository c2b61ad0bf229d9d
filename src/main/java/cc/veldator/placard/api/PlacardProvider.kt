/*
 * Holds at most one Placard instance in an AtomicReference, so threads can publish and read it
 * without locking.
 */
package cc.veldator.placard.api

import java.util.concurrent.atomic.AtomicReference

/**
 * Static convenience accessor for Java-style addons.
 *
 * ```java
 * Placard p = PlacardProvider.get();
 * p.getProfiles().register(myProfile);
 * ```
 */
object PlacardProvider {
    /**
     * Starts as null, so get() throws until register has run.
     */
    private val instance = AtomicReference<Placard?>(null)

    @JvmStatic
    fun get(): Placard = instance.get() ?: error("Placard is not loaded yet.")

    @JvmStatic
    fun getOrNull(): Placard? = instance.get()

    @JvmStatic
    fun isLoaded(): Boolean = instance.get() != null

    /**
     * Replaces whatever instance is held without a check. Because unregister uses compareAndSet,
     * an old instance shutting down after a newer one registered leaves the newer one in place.
     */
    @JvmStatic
    fun register(placard: Placard) = instance.set(placard)

    /** Clears the instance only if it is still [placard]. */
    @JvmStatic
    fun unregister(placard: Placard) { instance.compareAndSet(placard, null) }
}
