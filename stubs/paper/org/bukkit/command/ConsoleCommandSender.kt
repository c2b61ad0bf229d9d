/* Stand-in for Bukkit's console sender: holds every permission and prints what it is sent. */
package org.bukkit.command

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

class ConsoleCommandSender : CommandSender {
    override val name = "CONSOLE"
    override val isOp = true

    /** Messages printed to the console, kept for tests to read. */
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()

    override fun hasPermission(name: String) = true

    override fun sendMessage(message: Component) {
        val text = PlainTextComponentSerializer.plainText().serialize(message)
        received += text
        println("[console] $text")
    }
}
