package cc.veldator.placard.paper

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import standin.ConsoleHost
import java.io.File
import java.nio.file.Files

/**
 * The console host of the README's start command, in a temp server folder: the plug-in runs as
 * the stand-in server starts it, and tests type the same console lines an owner would.
 */
class Host(
    without: Set<String> = emptySet(),
    versions: String? = null,
    setUp: (File) -> Unit = {},
) : AutoCloseable {
    val folder: File = Files.createTempDirectory("placard-host").toFile()
    val host = ConsoleHost(folder, without, versions).also { setUp(folder); it.start() }
    val data = File(folder, "plugins/Placard")
    val plugin get() = host.placard as PlacardPlugin

    fun run(vararg lines: String) = lines.forEach(host::run)

    /** Packets the player's client has received so far. */
    fun packets(name: String): List<PacketWrapper<*>> =
        PacketEvents.getAPI().playerManager.getUser(host.player(name))!!.received

    inline fun <reified T> received(name: String): List<T> = packets(name).filterIsInstance<T>()

    fun chat(name: String): List<String> = host.player(name).received

    val console: List<String> get() = host.server.consoleSender.received

    override fun close() {
        host.stop()
        folder.deleteRecursively()
    }
}
