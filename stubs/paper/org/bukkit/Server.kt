/*
 * Stand-in for a Paper server, held in memory: online players and worlds, plug-ins, services,
 * plug-in messaging, the Folia schedulers (sync tasks run when the host calls tick, the async work
 * a task queues right after that task, other async work at the next tick or stop), the Brigadier
 * command dispatcher, profiles, server icons and the spigot/paper config files of its folder.
 */
package org.bukkit

import com.destroystokyo.paper.profile.PlayerProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.LiteralCommandNode
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.plugin.lifecycle.event.ReloadableRegistrarEvent
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler
import io.papermc.paper.threadedregions.scheduler.RegionScheduler
import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.messaging.Messenger
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.bukkit.util.CachedServerIcon
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import javax.imageio.ImageIO

class Server(val worldContainer: File) {
    val name = "Paper"
    val minecraftVersion = "1.21.11"
    val version = "stand-in (MC: $minecraftVersion)"
    var maxPlayers = 20
    val onlineMode = false
    val tps = doubleArrayOf(20.0, 20.0, 20.0)

    /** The thread that owns every region: the one that created the server and runs its ticks. */
    private val mainThread: Thread = Thread.currentThread()
    private val players = ConcurrentHashMap<UUID, Player>()
    private val worlds = ConcurrentHashMap<String, World>()
    private val entityIds = AtomicInteger()

    val pluginManager = PluginManager(this)
    val servicesManager = ServicesManager()
    val messenger = Messenger()
    val consoleSender = ConsoleCommandSender()
    val dispatcher = CommandDispatcher<CommandSourceStack>()

    /** What a plug-in's COMMANDS handler registers into: the node, and a copy under each alias. */
    val commands = object : Commands {
        override fun register(node: LiteralCommandNode<CommandSourceStack>, description: String?, aliases: Collection<String>): Set<String> {
            dispatcher.root.addChild(node)
            for (alias in aliases) {
                dispatcher.root.addChild(LiteralCommandNode(alias, node.command, node.requirement).apply { node.children.forEach(::addChild) })
            }
            return setOf(node.literal) + aliases
        }
    }

    /** Fires every enabled plug-in's COMMANDS handlers, as Paper does once plug-ins are enabled. */
    fun registerCommands() {
        val event = object : ReloadableRegistrarEvent<Commands> { override fun registrar() = commands }
        pluginManager.pluginList.filterIsInstance<JavaPlugin>().filter { it.isEnabled }
            .forEach { it.lifecycleManager.fire(LifecycleEvents.COMMANDS, event) }
    }

    val onlinePlayers: Collection<Player> get() = players.values.sortedBy { it.entityId }

    init {
        listOf("world", "world_nether", "world_the_end").forEach { world(it) }
    }

    fun getPlayer(uuid: UUID): Player? = players[uuid]
    fun getPlayerExact(name: String): Player? = players.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun getWorld(name: String): World? = worlds[name]

    /** The world of that name, created on first use. */
    fun world(name: String): World = worlds.computeIfAbsent(name) { World(it) }

    fun nextEntityId(): Int = entityIds.incrementAndGet()

    fun addPlayer(player: Player) { players[player.uniqueId] = player }

    fun removePlayer(player: Player) {
        players.remove(player.uniqueId)
        player.isOnline = false
    }

    fun isOwnedByCurrentRegion(entity: Entity): Boolean = Thread.currentThread() === mainThread

    fun createProfile(uuid: UUID?, name: String?): PlayerProfile = PlayerProfile(uuid, name)

    /** Runs a command line through the dispatcher; its failures go back to the sender. */
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean = try {
        dispatcher.execute(commandLine, object : CommandSourceStack { override val sender = sender })
        true
    } catch (e: CommandSyntaxException) {
        sender.sendMessage(Component.text(e.message ?: "Unknown command", NamedTextColor.RED))
        false
    }

    fun loadServerIcon(file: File): CachedServerIcon {
        val image = ImageIO.read(file) ?: throw IllegalArgumentException("$file is not an image")
        require(image.width == 64 && image.height == 64) { "Must be 64 pixels wide and high" }
        return CachedServerIcon()
    }

    fun spigot(): Spigot = Spigot()

    inner class Spigot {
        val spigotConfig: YamlConfiguration get() = YamlConfiguration.loadConfiguration(File(worldContainer, "spigot.yml"))
        val paperConfig: YamlConfiguration
            get() = YamlConfiguration.loadConfiguration(File(worldContainer, "config/paper-global.yml"))
    }

    // ---- schedulers ----

    var currentTick = 0L
        private set
    private val tasks = ArrayList<Task>()
    /** Async tasks not yet handed to the worker: awaitAsync runs them between sync tasks. */
    private val asyncQueue = ConcurrentLinkedQueue<Task>()
    private val asyncWorker = Executors.newSingleThreadExecutor { Thread(it, "Async worker").apply { isDaemon = true } }

    inner class Task(
        override val owningPlugin: Plugin,
        private val action: Consumer<ScheduledTask>,
        var dueTick: Long,
        private val period: Long,
        private val entity: Player? = null,
        private val retired: Runnable? = null,
    ) : ScheduledTask {
        @Volatile override var isCancelled = false
            private set

        override fun cancel(): ScheduledTask.CancelledState {
            if (isCancelled) return ScheduledTask.CancelledState.CANCELLED_ALREADY
            isCancelled = true
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER
        }

        /** Runs once if due; returns whether the task stays scheduled. */
        fun runIfDue(): Boolean {
            if (isCancelled) return false
            if (dueTick > currentTick) return true
            if (entity != null && !entity.isOnline) {
                isCancelled = true
                retired?.run()
                return false
            }
            action.accept(this)
            if (period <= 0 || isCancelled) return false
            dueTick += period
            return true
        }
    }

    fun schedule(plugin: Plugin, delay: Long, period: Long, action: Consumer<ScheduledTask>, entity: Player? = null, retired: Runnable? = null): Task =
        Task(plugin, action, currentTick + delay.coerceAtLeast(1), period, entity, retired).also { synchronized(tasks) { tasks += it } }

    fun runAsync(plugin: Plugin, action: Consumer<ScheduledTask>): ScheduledTask =
        Task(plugin, action, 0, 0).also { asyncQueue += it }

    fun cancelTasks(plugin: Plugin) {
        synchronized(tasks) { tasks.filter { it.owningPlugin === plugin }.forEach { it.cancel() } }
        asyncQueue.filter { it.owningPlugin === plugin }.forEach { it.cancel() }
    }

    /**
     * Hands the queued async tasks to the worker one by one and waits for each, until the queue is
     * empty (tasks they queue in turn included), so async work never overlaps a sync task.
     */
    fun awaitAsync() {
        while (true) {
            val task = asyncQueue.poll() ?: return
            asyncWorker.submit {
                try {
                    task.runIfDue()
                } catch (t: Throwable) {
                    task.owningPlugin.logger.log(java.util.logging.Level.SEVERE, "Async task threw", t)
                }
            }.get()
        }
    }

    /**
     * Advances one server tick: the queued async work first, then every due sync task in order, each
     * followed by the async work it queued, as Paper's async scheduler starts a task at once.
     */
    fun tick() {
        awaitAsync()
        currentTick++
        val due = synchronized(tasks) { tasks.toList() }
        val done = due.filterNot { task ->
            try {
                task.runIfDue()
            } catch (t: Throwable) {
                task.owningPlugin.logger.log(java.util.logging.Level.SEVERE, "Task threw", t)
                true
            }.also { awaitAsync() }
        }
        synchronized(tasks) { tasks.removeAll(done.toSet()) }
    }

    val scheduler = BukkitScheduler { plugin, task -> schedule(plugin, 1, 0, { task.run() }).let { BukkitTask { it.cancel() } } }

    val globalRegionScheduler = object : GlobalRegionScheduler {
        override fun run(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = schedule(plugin, 1, 0, task)
        override fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, initialDelayTicks: Long, periodTicks: Long): ScheduledTask =
            schedule(plugin, initialDelayTicks, periodTicks, task)
        override fun cancelTasks(plugin: Plugin) = this@Server.cancelTasks(plugin)
    }

    val regionScheduler = RegionScheduler { plugin, _, _, _, task -> schedule(plugin, 1, 0, task) }

    val asyncScheduler = object : AsyncScheduler {
        override fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = runAsync(plugin, task)
        override fun cancelTasks(plugin: Plugin) = this@Server.cancelTasks(plugin)
    }

    fun shutdown() {
        asyncWorker.shutdown()
    }
}
