/* Stand-in for Bukkit's CachedServerIcon: the PNG as base64, as the server-list answer carries it. */
package org.bukkit.util

class CachedServerIcon(val data: String)
