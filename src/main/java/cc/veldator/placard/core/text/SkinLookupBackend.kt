package cc.veldator.placard.core.text

import java.util.UUID

/**
 * Abstraction for player-name/UUID skin lookups.
 */
interface SkinLookupBackend {

    /** Returns a skin for [key] without a full lookup, or null. Returns null by default. */
    fun lookupImmediate(key: String): SkinProfile? = null

    /** Looks up a skin by player name. */
    fun lookupByName(name: String): SkinProfile?

    /** Looks up a skin by player UUID. */
    fun lookupByUuid(uuid: UUID): SkinProfile?
}
