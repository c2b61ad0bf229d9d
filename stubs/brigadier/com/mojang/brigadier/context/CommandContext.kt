// Stand-in for Brigadier's CommandContext: the source and the parsed arguments a command runs with.
package com.mojang.brigadier.context

class CommandContext<S>(
    val source: S,
    private val arguments: Map<String, Any>,
) {
    /** Throws [IllegalArgumentException] when no argument [name] was parsed or it is not a [clazz]. */
    fun <V : Any> getArgument(name: String, clazz: Class<V>): V {
        val value = arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
        val type = clazz.kotlin.javaObjectType
        require(type.isInstance(value)) { "Argument '$name' is defined as ${value.javaClass.simpleName}, not $clazz" }
        return type.cast(value)
    }
}
