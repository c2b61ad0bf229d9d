package cc.veldator.placard.surface

import cc.veldator.placard.api.ReloadResult
import cc.veldator.placard.api.module.PlacardModule
import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.scheduler.ScheduledTask
import cc.veldator.placard.core.scheduler.Scheduler
import cc.veldator.placard.core.storage.SqlitePlayerStorage
import cc.veldator.placard.core.storage.YamlHologramStorage
import cc.veldator.placard.packets.packetevents.PacketEventsBackend
import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.PacketEventsAPI
import com.github.retrooper.packetevents.protocol.player.ClientVersion
import com.github.retrooper.packetevents.protocol.player.User
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.entity.Player
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/** Runs every task at once on the calling thread, so a join or a click completes before the call returns. */
object InlineScheduler : Scheduler {
    override fun runPlayer(uuid: UUID, task: () -> Unit) = task()
    override fun runGlobal(task: () -> Unit) = task()
    override fun runAt(world: String, x: Double, y: Double, z: Double, task: () -> Unit) = task()
    override fun runAsync(task: () -> Unit) = task()
    override fun runPlayerTimer(uuid: UUID, delayTicks: Long, periodTicks: Long, task: () -> Unit) = error("no timers here")
    override fun runGlobalTimer(delayTicks: Long, periodTicks: Long, task: () -> Unit): ScheduledTask = error("no timers here")
}

/**
 * A PlacardEngine over the Paper and PacketEvents stand-ins with one profile (profiles/default.yml)
 * and the given modules, wired as PlacardPlugin wires them. `<ph:name>` gives the player's name and
 * `<ph:value>` the text in [values] for that player.
 */
class SurfaceHarness(profile: String, vararg modules: PlacardModule) : AutoCloseable {
    val dir = Files.createTempDirectory("placard")
    val server = Server(dir.toFile()).also { Bukkit.setServer(it) }
    val api = PacketEventsAPI().also { PacketEvents.setAPI(it) }
    val backend = PacketEventsBackend().also { it.installHooks() }
    val values = ConcurrentHashMap<UUID, String>()
    val engine = PlacardEngine(
        dir, Logger.getLogger("Placard"), InlineScheduler, backend,
        SqlitePlayerStorage(dir.resolve("placard.db"), InlineScheduler),
        { YamlHologramStorage(dir.resolve("holograms"), InlineScheduler, it) },
        null,
        { viewer, permission -> Bukkit.getPlayer(viewer.uuid)?.hasPermission(permission) ?: false },
        { viewer -> Bukkit.getPlayer(viewer.uuid)?.world?.name },
    )

    init {
        provide("name") { it.name }
        provide("value") { values[it.uuid] ?: "" }
        modules.forEach(engine.modules::register)
        engine.modules.discoverAndEnable(javaClass.classLoader)
        reload(profile)
    }

    private fun provide(id: String, value: (ViewerSession) -> String) = engine.placeholders.register(object : PlaceholderProvider {
        override val id = id
        override val affinity = ThreadAffinity.ANY
        override fun resolve(viewer: ViewerSession, args: String) = PlaceholderValue(value(viewer))
    })

    /** Writes the profile as the owner would and reloads. */
    fun reload(profile: String) {
        Files.createDirectories(dir.resolve("profiles"))
        Files.writeString(dir.resolve("profiles/default.yml"), profile.trimIndent())
        check(engine.reload() is ReloadResult.Success)
    }

    /** A player joins as the host does it: Bukkit player, PacketEvents user, then the plug-in's join. */
    fun join(name: String, version: String = "1.21.11", x: Double = 0.0, z: Double = 0.0): Pair<Player, User> {
        val uuid = UUID.nameUUIDFromBytes(name.toByteArray())
        val player = Player(server, name, uuid, server.nextEntityId(), Location(server.world("world"), x, 64.0, z))
        server.addPlayer(player)
        val user = api.playerManager.connect(uuid, name, ClientVersion.fromName(version)!!)
        engine.handleViewerJoin(uuid, name, backend.buildCapabilities(uuid))
        return player to user
    }

    /** One server tick: every surface ticks for every viewer, as each viewer's timer does. */
    fun tick() {
        engine.incrementTick()
        for (session in engine.viewers.all()) for (surface in engine.registeredSurfaces()) surface.tick(session)
    }

    override fun close() {
        engine.shutdown()
        server.shutdown()
        PacketEvents.setAPI(null)
        Bukkit.setServer(null)
        dir.toFile().deleteRecursively()
    }
}

/** The packets of type [T] this user's client received. */
inline fun <reified T> User.got(): List<T> = received.filterIsInstance<T>()
