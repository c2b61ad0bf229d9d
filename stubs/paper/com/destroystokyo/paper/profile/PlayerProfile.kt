/*
 * Stand-in for Paper's player profiles. The sign-in service is not rebuilt: completing a profile
 * gives it the offline UUID of its name and a texture property made from that name.
 */
package com.destroystokyo.paper.profile

import org.bukkit.Bukkit
import java.util.Base64
import java.util.UUID

class ProfileProperty(val name: String, val value: String, val signature: String? = null)

class PlayerProfile(var id: UUID?, var name: String?) {
    val properties: MutableSet<ProfileProperty> = LinkedHashSet()

    fun complete(textures: Boolean): Boolean {
        val known = name ?: id?.let { Bukkit.getPlayer(it)?.name } ?: return false
        name = known
        if (id == null) id = UUID.nameUUIDFromBytes("OfflinePlayer:$known".toByteArray())
        if (textures && properties.none { it.name == "textures" }) {
            val json = """{"profileName":"$known","textures":{"SKIN":{"url":"http://textures.minecraft.net/texture/${known.lowercase()}"}}}"""
            properties += ProfileProperty("textures", Base64.getEncoder().encodeToString(json.toByteArray()))
        }
        return true
    }
}
