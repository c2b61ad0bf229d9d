/* Stand-in for Bukkit's CommandSender: an Adventure audience with a name and permissions. */
package org.bukkit.command

import net.kyori.adventure.audience.Audience

interface CommandSender : Audience {
    val name: String
    val isOp: Boolean
    fun hasPermission(name: String): Boolean
}
