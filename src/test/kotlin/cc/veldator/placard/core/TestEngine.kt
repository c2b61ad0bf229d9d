/*
 * Test wiring of a real PlacardEngine: a scheduler that runs every task at once on the calling
 * thread, SQLite player settings and YAML holograms under a temp data folder, permissions and
 * worlds from plain maps, and a packet backend that refuses every call (core sends none here).
 */
package cc.veldator.placard.core

import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderRegistry
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerCapabilities
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.packet.PacketBackend
import cc.veldator.placard.core.scheduler.ScheduledTask
import cc.veldator.placard.core.scheduler.Scheduler
import cc.veldator.placard.core.storage.SqlitePlayerStorage
import cc.veldator.placard.core.storage.YamlHologramStorage
import cc.veldator.placard.core.viewer.ViewerSessionImpl
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import java.lang.reflect.Proxy
import java.nio.file.Path
import java.util.UUID
import java.util.logging.Logger

/**
 * The first argument is the protocol number that "protocol:" conditions compare against. Only
 * MODERN passes "client:display", as ConditionExpressionTest shows.
 */
val MODERN = ViewerCapabilities(773, true, true, true, true, true)
val LEGACY = ViewerCapabilities(340, false, false, false, false, false)

/**
 * Each run method executes its task inline on the calling thread, so engine work finishes before
 * the call returns and tests can assert straight after. Timers never run their task; they return a
 * NoTask that only records cancel().
 */
object DirectScheduler : Scheduler {
    override fun runPlayer(uuid: UUID, task: () -> Unit) = task()
    override fun runGlobal(task: () -> Unit) = task()
    override fun runAt(world: String, x: Double, y: Double, z: Double, task: () -> Unit) = task()
    override fun runAsync(task: () -> Unit) = task()
    override fun runPlayerTimer(uuid: UUID, delayTicks: Long, periodTicks: Long, task: () -> Unit) = NoTask()
    override fun runGlobalTimer(delayTicks: Long, periodTicks: Long, task: () -> Unit) = NoTask()

    class NoTask : ScheduledTask {
        override var isCancelled = false
        override fun cancel() { isCancelled = true }
    }
}

/**
 * Permissions and worlds are looked up by viewer name at each check. Tests can change these maps
 * after a join, and the engine sees the new values on its next evaluation.
 */
class TestEngine(dataDir: Path) {
    val permissions = mutableMapOf<String, Set<String>>()
    val worlds = mutableMapOf<String, String>()

    /**
     * The packet backend is a dynamic proxy that throws on any method, so any packet the core
     * tries to send fails the test with the method's name. Hologram storage is given as a function
     * of the engine's condition registry so its files can parse condition expressions.
     */
    val engine = PlacardEngine(
        dataDir,
        Logger.getLogger("PlacardTest"),
        DirectScheduler,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PacketBackend::class.java)) { _, method, _ ->
            throw UnsupportedOperationException("no packets in core tests: ${method.name}")
        } as PacketBackend,
        SqlitePlayerStorage(dataDir.resolve("placard.db"), DirectScheduler),
        { conditions -> YamlHologramStorage(dataDir.resolve("holograms"), DirectScheduler, conditions) },
        null,
        { viewer, permission -> permission in permissions[viewer.name].orEmpty() },
        { viewer -> worlds[viewer.name] },
    )

    /**
     * The UUID is derived from the name, so the same name maps to the same stored settings across
     * rejoins.
     */
    fun join(name: String, capabilities: ViewerCapabilities = MODERN): ViewerSessionImpl =
        engine.handleViewerJoin(uuidOf(name), name, capabilities)

    /**
     * It waits on the quit's result before joining again, so the quit's saved settings are in
     * place before the new join loads them.
     */
    fun rejoin(name: String): ViewerSessionImpl {
        engine.handleViewerQuit(uuidOf(name)).join()
        return join(name)
    }

    /**
     * Compiles raw template text and renders it for the viewer at the given tick and target. The
     * component is then flattened to plain text so tests can compare strings.
     */
    fun plain(raw: String, viewer: ViewerSession, tick: Long = 0, target: UUID? = null): String =
        PlainTextComponentSerializer.plainText().serialize(engine.templates.compile(raw).render(RenderContext(viewer, tick, target)))
}

/**
 * UUID.nameUUIDFromBytes gives a name-based UUID, so equal names always give equal UUIDs.
 */
fun uuidOf(name: String): UUID = UUID.nameUUIDFromBytes(name.toByteArray())

/** Registers a provider that answers from [resolve], or none when it gives null. */
fun PlaceholderRegistry.put(id: String, trusted: Boolean = false, resolve: ViewerSession.(String) -> String?) =
    register(object : PlaceholderProvider {
        override val id = id
        // ANY affinity means the provider carries no thread requirement for the registry to
        // honour.
        override val affinity = ThreadAffinity.ANY
        override fun resolve(viewer: ViewerSession, args: String) = viewer.resolve(args)?.let { PlaceholderValue(it, trusted) }
    })
