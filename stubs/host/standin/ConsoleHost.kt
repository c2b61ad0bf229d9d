/*
 * The console host: the stand-in for a Paper server's start and console, the README's start
 * command. It starts the stand-in plug-ins (packetevents, PlaceholderAPI, MiniPlaceholders,
 * LuckPerms), loads Placard from its plugin.yml and enables it as Paper would, then reads console
 * lines (join, quit, move, tick, ping, click, proxy, rank, /command ...) until `stop`.
 */
package standin

import com.destroystokyo.paper.event.server.PaperServerListPingEvent
import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.PacketEventsAPI
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.player.ClientVersion
import com.github.retrooper.packetevents.protocol.player.GameMode
import com.github.retrooper.packetevents.protocol.player.InteractionHand
import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.protocol.player.UserProfile
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import io.github.miniplaceholders.api.Expansion
import me.clip.placeholderapi.PlaceholderAPI
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.luckperms.api.LuckPermsStandIn
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.EnumSet
import java.util.Optional
import java.util.UUID
import java.util.logging.LogManager

/** A plug-in the host plays itself: enabling and disabling run the given blocks. */
class StandInPlugin(private val enable: () -> Unit, private val disable: () -> Unit = {}) : JavaPlugin() {
    override fun onEnable() = enable()
    override fun onDisable() = disable()
}

class ConsoleHost(val folder: File, private val without: Set<String> = emptySet(), versions: String? = null) {
    val server = Server(folder)
    val plugins = File(folder, "plugins")
    private val updateApi = UpdateApiServer(File(folder, "versions.json"), versions)
    lateinit var placard: JavaPlugin
        private set
    var luckPerms: LuckPermsStandIn? = null
        private set
    /** Operators by name, kept across joins as the server's ops list is. */
    private val ops = HashSet<String>()

    fun start() {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4\$s] [%3\$s] %5\$s%6\$s%n")
        LogManager.getLogManager().readConfiguration()
        // bStats' own switch for a build that is not relocated; the packed jar relocates it.
        System.setProperty("bstats.relocatecheck", "false")
        System.setProperty("placard.update-url", updateApi.start())
        Bukkit.setServer(server)
        val bStats = File(plugins, "bStats/config.yml")
        if (!bStats.exists()) bStats.apply { parentFile.mkdirs() }.writeText("enabled: false\n")

        standIn("packetevents", { PacketEvents.setAPI(PacketEventsAPI()) }, { PacketEvents.setAPI(null) })
        standIn("PlaceholderAPI", {
            object : PlaceholderExpansion() {
                override val identifier = "host"
                override fun onPlaceholderRequest(player: Player?, params: String): String? = when (params) {
                    "world" -> player?.world?.name
                    "online" -> server.onlinePlayers.size.toString()
                    else -> null
                }
            }.register()
        }, { PlaceholderAPI.unregisterAll() })
        val expansion = Expansion.builder("host")
            .globalPlaceholder("online") { _, _ -> Tag.selfClosingInserting(Component.text(server.onlinePlayers.size)) }
            .build()
        standIn("MiniPlaceholders", { expansion.register() }, { expansion.unregister() })
        if ("LuckPerms" !in without) {
            luckPerms = LuckPermsStandIn().also { enable(it, "LuckPerms", "5.4") }
        }

        val description = javaClass.getResourceAsStream("/plugin.yml")!!.use { PluginDescriptionFile.load(it) }
        // Placard's main class is loaded through the host's own class path, whereas Paper gives
        // each plug-in jar its own class loader.
        placard = Class.forName(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        placard.init(server, description, File(plugins, description.name))
        server.pluginManager.enablePlugin(placard)
        server.registerCommands()
    }

    private fun standIn(name: String, enable: () -> Unit, disable: () -> Unit = {}) {
        if (name !in without) enable(StandInPlugin(enable, disable), name, "stand-in")
    }

    private fun enable(plugin: JavaPlugin, name: String, version: String) {
        plugin.init(server, PluginDescriptionFile(name, version, plugin.javaClass.name), File(plugins, name))
        server.pluginManager.enablePlugin(plugin)
    }

    /** As Paper shuts down: pending async work, then the plug-ins with the players still online, then the players. */
    fun stop() {
        server.awaitAsync()
        server.pluginManager.pluginList.reversed().forEach { server.pluginManager.disablePlugin(it) }
        server.onlinePlayers.forEach { quit(it) }
        server.shutdown()
        updateApi.stop()
        Bukkit.setServer(null)
    }

    /** The packetevents API while its plug-in runs. */
    private val packetEvents: PacketEventsAPI?
        get() = if (server.pluginManager.isPluginEnabled("packetevents")) PacketEvents.getAPI() else null

    private fun user(player: Player): User? = packetEvents?.playerManager?.getUser(player)

    fun player(name: String): Player = server.getPlayerExact(name) ?: throw IllegalArgumentException("No player named $name is online")

    /** The server's own packets about [target] to [viewer]: its tab entry, and its body when they share a world. */
    private fun showTo(viewer: Player, target: Player) {
        val user = user(viewer) ?: return
        val api = PacketEvents.getAPI()
        val info = WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
            UserProfile(target.uniqueId, target.name), true, target.ping, GameMode.SURVIVAL, null, null,
        )
        // Only the add and listed actions are sent here. A Paper server's entry for a joining
        // player also carries game mode, latency and display name actions.
        api.eventManager.serverSend(user, WrapperPlayServerPlayerInfoUpdate(
            EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER, WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED),
            listOf(info),
        ))
        if (viewer !== target && viewer.world == target.world) spawnTo(viewer, target)
    }

    private fun spawnTo(viewer: Player, target: Player) {
        val user = user(viewer) ?: return
        // Rotation is sent as zero here, whereas the server sends the player's real yaw and pitch.
        PacketEvents.getAPI().eventManager.serverSend(user, WrapperPlayServerSpawnEntity(
            target.entityId, Optional.of(target.uniqueId), EntityTypes.PLAYER,
            Vector3d(target.x, target.y, target.z), 0f, 0f, 0f, 0, Optional.empty(),
        ))
    }

    private fun destroyFor(viewer: Player, target: Player) {
        val user = user(viewer) ?: return
        PacketEvents.getAPI().eventManager.serverSend(user, WrapperPlayServerDestroyEntities(target.entityId))
    }

    fun join(name: String, version: String? = null, world: String = "world", x: Double = 0.0, y: Double = 64.0, z: Double = 0.0): Player {
        val clientVersion = version?.let { ClientVersion.fromName(it) ?: throw IllegalArgumentException("Unknown client version $it") }
            ?: ClientVersion.V_1_21_11
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val player = Player(server, name, uuid, server.nextEntityId(), Location(server.world(world), x, y, z))
        player.isOp = name.lowercase() in ops
        server.addPlayer(player)
        packetEvents?.playerManager?.connect(uuid, name, clientVersion)
        println("$name joined ($clientVersion) in $world")
        // As on Paper, the join event comes first, then the tab entries and the tracked bodies.
        server.pluginManager.callEvent(PlayerJoinEvent(player))
        showTo(player, player)
        for (other in server.onlinePlayers) {
            if (other === player) continue
            showTo(player, other)
            showTo(other, player)
        }
        return player
    }

    fun quit(player: Player) {
        server.pluginManager.callEvent(PlayerQuitEvent(player))
        server.removePlayer(player)
        packetEvents?.playerManager?.disconnect(player.uniqueId)
        for (other in server.onlinePlayers) {
            val user = user(other) ?: continue
            if (other.world == player.world) destroyFor(other, player)
            PacketEvents.getAPI().eventManager.serverSend(user, WrapperPlayServerPlayerInfoRemove(listOf(player.uniqueId)))
        }
        println("${player.name} left")
    }

    fun move(player: Player, x: Double, y: Double, z: Double, world: String?) {
        val from = player.world
        player.location = Location(world?.let { server.world(it) } ?: from, x, y, z)
        // Within one world nothing more is sent. Unlike Paper, bodies are spawned for every player
        // in the same world whatever the distance, and no movement packets follow a move.
        if (player.world == from) return
        for (other in server.onlinePlayers) {
            if (other === player) continue
            if (other.world == from) { destroyFor(other, player); destroyFor(player, other) }
            if (other.world == player.world) { spawnTo(other, player); spawnTo(player, other) }
        }
        server.pluginManager.callEvent(PlayerChangedWorldEvent(player, from))
    }

    fun ping(protocol: Int = ClientVersion.V_1_21_11.protocolVersion): PaperServerListPingEvent {
        val event = PaperServerListPingEvent(
            PaperServerListPingEvent.StatusClient(protocol), Component.text("A Minecraft Server"),
            server.onlinePlayers.size, server.maxPlayers, "${server.name} ${server.minecraftVersion}", protocol,
        )
        // Every online player is listed here, whereas the server's player sample holds at most 12.
        server.onlinePlayers.forEach { event.listedPlayers += PaperServerListPingEvent.ListedPlayerInfo(it.name, it.uniqueId) }
        return server.pluginManager.callEvent(event)
    }

    /** The proxy's snapshot in the layout ProxyBridgeHook.decodeSnapshot reads. */
    fun proxy(serverName: String, online: Int, max: Int, counts: Map<String, Int>) {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeByte(1)
            out.writeUTF(serverName)
            out.writeInt(online)
            out.writeInt(max)
            out.writeShort(counts.size)
            counts.forEach { (name, count) -> out.writeUTF(name); out.writeInt(count) }
        }
        val carrier = server.onlinePlayers.firstOrNull() ?: throw IllegalArgumentException("A plug-in message needs a player online")
        server.messenger.dispatchIncomingMessage(carrier, "placard:bridge", bytes.toByteArray())
    }

    /** Runs one console line. */
    fun run(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val arg = { i: Int -> words.getOrNull(i) }
        when (words[0]) {
            "" -> {}
            "join" -> {
                val version = arg(2)?.takeIf { it.first().isDigit() }
                val at = if (version != null) 3 else 2
                join(words[1], version, arg(at) ?: "world", arg(at + 1)?.toDouble() ?: 0.0, arg(at + 2)?.toDouble() ?: 64.0, arg(at + 3)?.toDouble() ?: 0.0)
            }
            "quit" -> quit(player(words[1]))
            "move" -> move(player(words[1]), words[2].toDouble(), words[3].toDouble(), words[4].toDouble(), arg(5))
            "sneak" -> player(words[1]).isSneaking = words[2] == "on"
            "invisible" -> player(words[1]).isInvisible = words[2] == "on"
            "gamemode" -> player(words[1]).gameMode = org.bukkit.GameMode.valueOf(words[2].uppercase())
            "op" -> {
                ops += words[1].lowercase()
                server.getPlayerExact(words[1])?.isOp = true
            }
            "perm" -> player(words[1]).setPermission(words[2], arg(3)?.toBooleanStrict() ?: true)
            "respawn" -> server.pluginManager.callEvent(PlayerRespawnEvent(player(words[1])))
            "tick" -> repeat(arg(1)?.toInt() ?: 1) { server.tick() }
            "ping" -> {
                val event = ping(arg(1)?.toInt() ?: ClientVersion.V_1_21_11.protocolVersion)
                println("motd: " + MiniMessage.miniMessage().serialize(event.motd()).replace("\n", "\nmotd: "))
                println("players: ${if (event.shouldHidePlayers()) "hidden" else "${event.numPlayers}/${event.maxPlayers}"} version: ${event.version} protocol: ${event.protocolVersion}")
                if (!event.shouldHidePlayers()) event.listedPlayers.forEach { println("hover: ${it.name}") }
                println("icon: " + if (event.serverIcon != null) "set" else "none")
            }
            "click" -> {
                val player = player(words[1])
                val action = if (arg(3) == "attack") WrapperPlayClientInteractEntity.InteractAction.ATTACK
                else WrapperPlayClientInteractEntity.InteractAction.INTERACT
                val user = user(player) ?: throw IllegalArgumentException("${player.name} has no packetevents user")
                PacketEvents.getAPI().eventManager.clientSend(user, WrapperPlayClientInteractEntity(words[2].toInt(), action, InteractionHand.MAIN_HAND))
            }
            "proxy" -> proxy(words[1], words[2].toInt(), words[3].toInt(),
                words.drop(4).associate { it.substringBefore('=') to it.substringAfter('=').toInt() })
            "rank" -> (luckPerms ?: throw IllegalArgumentException("LuckPerms is not running")).setGroup(player(words[1]).uniqueId, words[2])
            "as" -> player(words[1]).performCommand(line.trim().substringAfter(words[1]).trim().removePrefix("/"))
            else -> if (line.trim().startsWith("/")) server.dispatchCommand(server.consoleSender, line.trim().removePrefix("/"))
            else println("Unknown console line: $line")
        }
    }
}

fun main(args: Array<String>) {
    val without = args.indices.filter { args[it] == "--without" }.mapNotNull { args.getOrNull(it + 1) }.toSet()
    val versions = args.indices.firstOrNull { args[it] == "--versions" }?.let { args.getOrNull(it + 1) }
    val folder = args.firstOrNull { !it.startsWith("--") && it !in without && it != versions } ?: "run"
    val host = ConsoleHost(File(folder).absoluteFile.apply { mkdirs() }, without, versions)
    host.start()
    println("Stand-in server started in $folder. Type console lines; 'stop' ends.")
    while (true) {
        val line = readlnOrNull() ?: break
        if (line.trim() == "stop") break
        try {
            host.run(line)
        } catch (e: Exception) {
            println("Error: ${e.message}")
        }
    }
    host.stop()
    System.exit(0)
}
