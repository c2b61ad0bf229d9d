/* Stand-in for a Bukkit world: only its name is used. */
package org.bukkit

class World(val name: String)
