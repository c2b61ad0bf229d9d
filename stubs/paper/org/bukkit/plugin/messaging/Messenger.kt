/*
 * Stand-in for Bukkit's plug-in messaging: registered channels, incoming messages handed to the
 * registered listeners, and outgoing ones printed as the proxy would receive them.
 */
package org.bukkit.plugin.messaging

import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import java.util.concurrent.CopyOnWriteArrayList

fun interface PluginMessageListener {
    fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray)
}

class Messenger {
    private class Incoming(val plugin: Plugin, val channel: String, val listener: PluginMessageListener)

    private val incoming = CopyOnWriteArrayList<Incoming>()
    private val outgoing = CopyOnWriteArrayList<Pair<Plugin, String>>()

    /**
     * Takes any channel name, whereas Bukkit validates it and rejects reserved channels.
     */
    fun registerIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        incoming += Incoming(plugin, channel, listener)
    }

    fun unregisterIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        incoming.removeIf { it.plugin === plugin && it.channel == channel && it.listener === listener }
    }

    fun registerOutgoingPluginChannel(plugin: Plugin, channel: String) {
        // Duplicates stack in this list, so one unregister leaves the channel open; Bukkit keeps a
        // set.
        outgoing += plugin to channel
    }

    fun unregisterOutgoingPluginChannel(plugin: Plugin, channel: String) {
        outgoing.remove(plugin to channel)
    }

    fun unregisterAll(plugin: Plugin) {
        incoming.removeIf { it.plugin === plugin }
        outgoing.removeIf { it.first === plugin }
    }

    /** A message from the proxy, through [player]'s connection. */
    fun dispatchIncomingMessage(player: Player, channel: String, message: ByteArray) {
        incoming.filter { it.channel == channel }.forEach { it.listener.onPluginMessageReceived(channel, player, message) }
    }

    fun sendOutgoing(source: Plugin, channel: String, player: Player, message: ByteArray) {
        // Throws IllegalArgumentException where Bukkit throws ChannelNotRegisteredException, and
        // checks no message size limit.
        require((source to channel) in outgoing) { "Channel $channel is not registered for ${source.name}" }
        println("-> proxy $channel from ${player.name} (${message.size} bytes)")
    }
}
