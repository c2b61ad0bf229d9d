/* Stand-in for Bukkit's CachedServerIcon: a loaded 64x64 server icon. */
package org.bukkit.util

class CachedServerIcon
