/*
 * Contract for looking up, listing, registering and unregistering display profiles by string ID.
 */
package cc.veldator.placard.api.profile

/** Registered display profiles. */
interface ProfileRegistry {
    fun get(id: String): Profile?

    fun all(): Collection<Profile>

    fun register(profile: Profile)

    fun unregister(id: String)
}
