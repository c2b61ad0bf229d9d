/*
 * Connects a plugin-messaging channel to the placeholder engine. When the server is detected to
 * run behind a proxy, it listens on that channel for binary network snapshots and keeps the newest
 * decoded one in a volatile field. Four viewer-independent placeholders read that field and fall
 * back to local player counts, empty text or zero while none is held. install must run before
 * messages flow, and uninstall unregisters the channels and clears the snapshot. When the reported
 * server name changes, every viewer's profile is re-evaluated on that viewer's own scheduler.
 */
package cc.veldator.placard.paper

import cc.veldator.placard.api.placeholder.PlaceholderProvider
import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.placeholder.ThreadAffinity
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.file.Files
import java.util.Locale
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.plugin.messaging.PluginMessageListener

class ProxyBridgeHook(
  private val plugin: JavaPlugin,
  private val engine: PlacardEngine,
) : PluginMessageListener {
  /**
   * Written by the message listener and read by providers declared with ANY affinity, so it is
   * volatile to make each new snapshot visible across threads; it is null until the first valid
   * message and again after uninstall.
   */
  @Volatile
  var snapshot: NetworkSnapshot? = null
    private set

  /**
   * Computed once at construction; channel registration, sync requests and message handling all do
   * nothing when it is false.
   */
  private val proxyEnabled = detectProxyMode()

  fun install() {
    if (proxyEnabled) {
      plugin.server.messenger.registerIncomingPluginChannel(plugin, CHANNEL, this)
      plugin.server.messenger.registerOutgoingPluginChannel(plugin, CHANNEL)
    }

    val registry: PlaceholderRegistryImpl = engine.placeholders
    registry.register(
      globalProvider("network_online") {
        // With no snapshot and 12 local players online, this resolves to "12".
        snapshot?.networkOnlineValue ?: PlaceholderValue(Bukkit.getOnlinePlayers().size.toString())
      },
    )
    registry.register(
      globalProvider("network_max") {
        snapshot?.networkMaxValue ?: PlaceholderValue(Bukkit.getMaxPlayers().toString())
      },
    )
    registry.register(
      globalProvider("server") {
        snapshot?.serverNameValue ?: EMPTY_VALUE
      },
    )
    registry.register(
      object : PlaceholderProvider {
        override val id: String = "server_online"
        override val affinity: ThreadAffinity = ThreadAffinity.ANY
        override val perViewer: Boolean = false

        override fun resolve(viewer: ViewerSession, args: String): PlaceholderValue {
          // Decoded keys are lowercased, so the argument is lowercased too: "Lobby" finds the
          // entry stored as "lobby", and unknown or blank names give "0".
          if (args.isBlank()) return ZERO_VALUE
          return snapshot?.serverCountValues?.get(args.lowercase(Locale.ROOT)) ?: ZERO_VALUE
        }
      },
    )
  }

  fun requestSyncIfNeeded(player: Player) {
    if (!proxyEnabled) return

    // Requests a sync only while nothing has arrived yet; a failed send is swallowed and the next
    // call can retry.
    if (snapshot == null) {
      runCatching { player.sendPluginMessage(plugin, CHANNEL, SYNC_REQUEST) }
    }
  }

  fun uninstall() {
    if (proxyEnabled) {
      plugin.server.messenger.unregisterIncomingPluginChannel(plugin, CHANNEL, this)
      plugin.server.messenger.unregisterOutgoingPluginChannel(plugin, CHANNEL)
    }
    snapshot = null
  }

  override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
    if (!proxyEnabled || channel != CHANNEL || message.isEmpty()) return
    val decoded = decodeSnapshot(message) ?: return

    // On the first snapshot the previous name is null, so every viewer is re-evaluated once.
    val previousServer = snapshot?.serverName
    snapshot = decoded

    if (previousServer != decoded.serverName) {
      engine.viewers.all().forEach { viewer ->
        engine.scheduler.runPlayer(viewer.uuid) {
          // Re-checks that the scheduled session is still the one registered for that UUID, so a
          // viewer who left or rejoined before the task ran is skipped.
          if (engine.viewers.get(viewer.uuid) == viewer) {
            engine.reevaluateProfile(viewer)
          }
        }
      }
    }
  }

  /**
   * Any exception while reading configs makes detection report false.
   */
  private fun detectProxyMode(): Boolean = runCatching {
    // Check Spigot's bungeecord setting
    val spigotBungee = Bukkit.spigot().spigotConfig.getBoolean("settings.bungeecord", false)
    if (spigotBungee) return true

    // Check Paper's proxy settings
    if (Bukkit.spigot().paperConfig.getBoolean("proxies.velocity.enabled", false)) return true

    // Check paper-global.yml for Velocity proxy config
    val worldDir = plugin.server.worldContainer.toPath()
    val globalConfig = worldDir.resolve("config").resolve("paper-global.yml")
    if (Files.isRegularFile(globalConfig)) {
      val content = Files.readString(globalConfig)
      // substringAfter yields an empty string when the key is missing, and only the first 256
      // characters after it are searched for an indented "enabled: true".
      val velocitySection = content.substringAfter("velocity:", "")
      if (velocitySection.isNotEmpty() && velocitySection.take(256)
          .contains(Regex("""(?m)^\s+enabled:\s*true\b"""))
      ) {
        return true
      }
    }

    false
  }.getOrDefault(false)

  // Viewer-independent provider whose value comes from the given supplier
  private fun globalProvider(id: String, fn: () -> PlaceholderValue): PlaceholderProvider =
    object : PlaceholderProvider {
      override val id: String = id
      override val affinity: ThreadAffinity = ThreadAffinity.ANY
      override val perViewer: Boolean = false

      override fun resolve(viewer: ViewerSession, args: String): PlaceholderValue = fn()
    }

  companion object {
    const val CHANNEL = "placard:bridge"

    private const val PROTOCOL_VERSION: Byte = 1
    private val SYNC_REQUEST = byteArrayOf(1)
    private val EMPTY_VALUE = PlaceholderValue("")
    private val ZERO_VALUE = PlaceholderValue("0")

    /**
     * Layout: version byte, UTF server name, online and max ints clamped to at least 0, an
     * unsigned-short entry count, then name/int pairs. A wrong version or truncated input gives
     * null.
     */
    fun decodeSnapshot(bytes: ByteArray): NetworkSnapshot? = runCatching {
      DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        if (input.readByte() != PROTOCOL_VERSION) return null

        val serverName = input.readUTF()
        val networkOnline = input.readInt().coerceAtLeast(0)
        val networkMax = input.readInt().coerceAtLeast(0)
        // At most 512 entries are read, and any entries declared beyond that are left unread; a
        // repeated name keeps its last count.
        val size = input.readUnsignedShort().coerceAtMost(512)
        val counts = HashMap<String, Int>(size)

        repeat(size) {
          val server = input.readUTF().lowercase(Locale.ROOT)
          val count = input.readInt().coerceAtLeast(0)
          counts[server] = count
        }

        NetworkSnapshot(
          serverName,
          networkOnline,
          networkMax,
          counts,
        )
      }
    }.getOrNull()
  }
}
