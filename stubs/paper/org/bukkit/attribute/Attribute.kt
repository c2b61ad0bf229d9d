/* Stand-in for Bukkit's attributes: the one the plug-in reads. */
package org.bukkit.attribute

enum class Attribute { MAX_HEALTH }

class AttributeInstance(var value: Double)
