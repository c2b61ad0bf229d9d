/*
 * Looks up a player's name, UUID and skin texture value and signature through Paper's profile API.
 * Players who are online are answered from their current profile. Otherwise lookupByName and
 * lookupByUuid build a profile and complete it, which may block on a remote fetch, and return null
 * if that fails. lookupImmediate never fetches; it only checks online players.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.core.text.SkinLookupBackend
import cc.veldator.placard.core.text.SkinProfile
import com.destroystokyo.paper.profile.PlayerProfile
import java.util.UUID
import org.bukkit.Bukkit

class PaperSkinLookupBackend : SkinLookupBackend {

    override fun lookupImmediate(key: String): SkinProfile? {
        val uuid = parseUuidOrNull(key)
        val player = if (uuid != null) {
            // A key that is a dashed UUID but matches no online player is still tried as an exact
            // player name.
            Bukkit.getPlayer(uuid) ?: Bukkit.getPlayerExact(key)
        } else {
            Bukkit.getPlayerExact(key)
        }
        return player?.let { fromProfile(it.playerProfile) }
    }

    // Only strings shaped like a dashed UUID are parsed.
    private fun parseUuidOrNull(key: String): UUID? {
        // The length and four dash positions are checked first, so a plain name like "Steve" never
        // reaches UUID.fromString; runCatching turns bad hex into null.
        if (key.length == 36 && key[8] == '-' && key[13] == '-' && key[18] == '-' && key[23] == '-') {
            return runCatching { UUID.fromString(key) }.getOrNull()
        }
        return null
    }

    override fun lookupByName(name: String): SkinProfile? {
        // An empty name or one longer than 16 characters, the Minecraft name limit, returns null
        // without any lookup.
        if (name.isEmpty() || name.length > 16) return null

        val onlinePlayer = Bukkit.getPlayerExact(name)
        if (onlinePlayer != null) return fromProfile(onlinePlayer.playerProfile)

        val profile = Bukkit.createProfile(name)
        // complete(true) also fills in textures; a false result means the profile could not be
        // resolved.
        if (!profile.complete(true)) return null
        return fromProfile(profile)
    }

    override fun lookupByUuid(uuid: UUID): SkinProfile? {
        val onlinePlayer = Bukkit.getPlayer(uuid)
        if (onlinePlayer != null) return fromProfile(onlinePlayer.playerProfile)

        val profile = Bukkit.createProfile(uuid)
        if (!profile.complete(true)) return null
        return fromProfile(profile)
    }

    private fun fromProfile(profile: PlayerProfile): SkinProfile {
        // Only the first property named textures is used; if there is none, name and id are still
        // returned with a null value and signature.
        val textures = profile.properties.firstOrNull { it.name == "textures" }
        return SkinProfile(
            profile.name,
            profile.id,
            textures?.value,
            textures?.signature,
        )
    }
}
